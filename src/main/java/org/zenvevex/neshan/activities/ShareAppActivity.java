/*
 * Shows a share prompt with options to rate the app in a store app, contact the developers, share
 * the app or close the prompt. onCreate binds the views, applies one font and registers the click
 * handlers, and the activity itself handles most clicks in onClick. Rating, contacting and sharing
 * first store a "don't show" flag in the "NESHAN" preferences. Every path ends with the activity
 * finishing, either at once or after the contact screen returns.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;

public class ShareAppActivity extends AppCompatActivity implements View.OnClickListener {


    ImageButton closeButton;
    View rateBazaarView;
    TextView shareBazaarView;
    TextView sendMessageView;
    TextView shareAppView;
    TextView descriptionView;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_app);

        rateBazaarView = findViewById(org.zenvevex.neshan.karaj.R.id.llRateBazaar);
        closeButton = (ImageButton) findViewById(org.zenvevex.neshan.karaj.R.id.ibClose);
        shareBazaarView = (TextView) findViewById(org.zenvevex.neshan.karaj.R.id.tvShareBazaar);
        sendMessageView = (TextView) findViewById(R.id.tvSendMessage);
        shareAppView = (TextView) findViewById(org.zenvevex.neshan.karaj.R.id.tvShareApp);
        descriptionView = (TextView) findViewById(org.zenvevex.neshan.karaj.R.id.tvDescription);
        titleView = (TextView) findViewById(org.zenvevex.neshan.karaj.R.id.tvTitle);

        // One Typeface is loaded from the asset path in R.string.font_path and shared by all five
        // text views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        shareBazaarView.setTypeface(typeface);
        sendMessageView.setTypeface(typeface);
        shareAppView.setTypeface(typeface);
        descriptionView.setTypeface(typeface);
        titleView.setTypeface(typeface);

        // The activity is the shared click handler for these four views, but the closeButton
        // registration is replaced below.
        closeButton.setOnClickListener(this);
        rateBazaarView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);


        // This replaces the earlier closeButton listener, so close just finishes without going
        // through onClick.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // This view calls rateOnBazaar directly, so unlike llRateBazaar it does not store the
        // dismissed flag.
        shareBazaarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateOnBazaar();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each listed action stores the dismissed flag first and then acts; any unlisted id just
        // finishes.
        switch (v.getId()){
            case org.zenvevex.neshan.karaj.R.id.llRateBazaar:
                markShareDismissed();
                rateOnBazaar();
                break;
            case R.id.tvSendMessage:
                markShareDismissed();
                // Request code 1 opens the contact screen, and onActivityResult then closes this
                // screen whatever comes back.
                startActivityForResult(new Intent(this, ContactUsActivity.class), 1);
                break;
            case org.zenvevex.neshan.karaj.R.id.tvShareApp:
                markShareDismissed();
                AppHelper.shareApp(this);
                break;
            default:
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes regardless of the request or result code, so returning from the contact screen
        // also leaves this screen.
        finish();
    }

    /**
     * Sends an ACTION_EDIT intent with a details URI built from this app's package name and pinned
     * to one store package; if that app is missing, startActivity throws, the exception is only
     * printed, and the screen finishes either way.
     */
    private void rateOnBazaar() {
        try {
            Intent i = new Intent(Intent.ACTION_EDIT);
            i.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
            i.setPackage("com.farsitel.bazaar");
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void markShareDismissed(){
        // Written with apply, so the write to the private preferences file happens asynchronously.
        getSharedPreferences("NESHAN", MODE_PRIVATE).edit().putBoolean("shareActivity_dont_show", true).apply();
    }
}
