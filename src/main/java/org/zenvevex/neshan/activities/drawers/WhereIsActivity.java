/*
 * Shows a code fetched from a Retrofit service, with tabbed pages built from the same response and
 * a countdown of the code's validity. After the BaseActivity hooks bind views and set up clicks,
 * initListeners fills the request values, loads the first result and listens for "where-is"
 * broadcasts that reload it. Each response replaces the pager adapter and restarts a single
 * CountDownTimer. When the timer expires, the code is blanked and a refresh button appears. Any
 * failed load closes the screen.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.adapter.popup.FollowPagerAdapter;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.model2.FollowStatus;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;

public class WhereIsActivity extends BaseActivity {

    private ImageButton backButton, refreshButton;
    private ProgressBar timeProgressBar;
    private TextView codeTextView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View loadingView;
    private ProgressBar loadingProgressBar;
    /**
     * These four values are the request parameters and are filled in initListeners before the
     * first load.
     */
    public int serviceId;
    public String userId, cityName, deviceCode;
    private RefreshReceiver refreshReceiver;
    /**
     * Only one timer runs at a time; a new result cancels the old one, and onDestroy cancels the
     * last.
     */
    private CountDownTimer countDownTimer;


    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // These listeners use views bound in initComponents, so that hook must have run first.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button hides until the next expiry shows it again.
                refreshButton.setVisibility(View.GONE);
                loadCodeInfo(viewPager.getCurrentItem());
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared message holds the user's full name and the current code text, which
                // becomes the dashed placeholder once the code has expired.
                AppHelper.shareToTelegram(WhereIsActivity.this, "کد " +
                        UserProfile.getInstance(WhereIsActivity.this).getFullName() + " :" + codeTextView.getText().toString());
            }
        });
        codeTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppHelper.shareText(WhereIsActivity.this, "کد " +
                        UserProfile.getInstance(WhereIsActivity.this).getFullName() + " :" + codeTextView.getText().toString());
                // Returning true consumes the long press, so the click handler does not also
                // share.
                return true;
            }
        });
    }

    @Override
    protected void initListeners() {
        AppHelper.sendUserTags(this);

            serviceId = UserProfile.getInstance(this).getPlayerId();
            userId = AppHelper.getLoginToken(this);
            cityName = "karaj";
            deviceCode = UserProfile.getInstance(this).getFullName();
            // The first load opens the tab at index 1, while later reloads keep whichever tab is
            // showing.
            loadCodeInfo(1);

        refreshReceiver = new RefreshReceiver();
        // Any broadcast with action "where-is" reloads the code. The receiver is unregistered in
        // onDestroy.
        registerReceiver(refreshReceiver, new IntentFilter("where-is"));

    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCodeInfo(viewPager.getCurrentItem());
        }
    }

    public void loadCodeInfo(final int position) {
        showLoading();
        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views directly.
        ServiceFactory.getWhereisService().getWhere(serviceId, userId, cityName, deviceCode).enqueue(new Callback<FollowStatus>() {
            @Override
            public void onResponse(Call<FollowStatus> call, Response<FollowStatus> response) {
                hideLoading();
                // A null response or a null body() value counts as a failure.
                if (response == null || response.body() == null) {
                    showError();
                } else {
                    showCodeResult(response.body(), position);
                }
            }

            @Override
            public void onFailure(Call<FollowStatus> call, Throwable throwable) {
                throwable.printStackTrace();
                hideLoading();
                showError();
            }

            private void showError() {
                Toast.makeText(WhereIsActivity.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                // Whether the cause is a network failure or an empty body, the user gets a short
                // toast and the activity finishes.
                finish();
            }
        });
    }

    private void showCodeResult(final FollowStatus followStatus, int position) {
        codeTextView.setText(String.valueOf(followStatus.code));
        // Each result builds a fresh adapter, so every page reflects the latest response.
        FollowPagerAdapter pagerAdapter = new FollowPagerAdapter(getSupportFragmentManager(), followStatus);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(position);
        DimenUtils.setTabsTypeface(tabLayout, FontManager.getInstance((Context) this).getLightTypeface());
        // time is in milliseconds and the bar counts in seconds. For example, 120000 gives a
        // maximum of 120, and each one-second tick sets progress to the seconds left, so the bar
        // shrinks to 0.
        timeProgressBar.setMax((int) (followStatus.time / 1000));
        refreshButton.setVisibility(View.GONE);
        codeTextView.setTextColor(getResources().getColor(R.color.dark_theme));
        // Count down the code's validity; once expired the code is hidden and refresh is offered
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(followStatus.time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeProgressBar.setProgress((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                refreshButton.setVisibility(View.VISIBLE);
                codeTextView.setTextColor(getResources().getColor(R.color.gray));
                codeTextView.setText("- - - - - -");
            }
        }.start();
    }

    @Override
    protected void initComponents() {
        setContentView(R.layout.where_is_activity);
        backButton = (ImageButton) findViewById(R.id.ibBack);
        refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
        codeTextView = (TextView) findViewById(R.id.tvCode);
        tabLayout = (TabLayout) findViewById(R.id.tlMain);
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        loadingView = findViewById(R.id.vLoad);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pbLoad);
        timeProgressBar = (ProgressBar) findViewById(R.id.pbTime);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The receiver and timer are released here so neither can call back into views after the
        // activity is destroyed.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
