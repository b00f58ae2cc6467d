/*
 * Base for fragments that build their view through createView, apply the app font, then run
 * initViews, initData and bindListeners in that order before returning the view. When the host is
 * a MainActivity2, the fragment calls its hideLoading on every resume; handleIntent and
 * isNavigationAllowed both return true unless a subclass overrides them.
 */
package org.zenvevex.neshan.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.util.FontManager;

public abstract class NeshanFragment extends Fragment {

    protected static String appTag = "Zenvevex";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createdView = createView(inflater);
        // The cast requires createView to return a ViewGroup, and the hooks below run before
        // onCreateView returns, so getView() is still null inside them.
        FontManager.applyFontToViews(getContext(), (ViewGroup) createdView);
        initViews();
        initData();
        bindListeners();
        return createdView;
    }

    /**
     * Calls consumeBackPress only when the fragment is attached and its activity is a
     * MainActivity2; otherwise it does nothing.
     */
    protected void notifyActivityReady() {
        if (isViewReady() && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).consumeBackPress();
        }
    }

    protected boolean isViewReady() {
        // All three checks must pass, so any call made after the fragment is detached returns
        // false.
        return getActivity() != null && getContext() != null && isAdded();
    }


    protected abstract void initViews();

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void bindListeners();

    protected abstract void initData();

    public boolean handleIntent(Intent intent, Runnable runnable) {
        return true;
    }

    public boolean isNavigationAllowed() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).hideLoading();
        }
    }
}
