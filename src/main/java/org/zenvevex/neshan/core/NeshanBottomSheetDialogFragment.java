/*
 * Base for bottom-sheet dialogs that build their own content view, apply the app font to it and
 * set the sheet's collapsed height to the content's measured height. setupDialog calls the
 * subclass hooks in a fixed order: createContentView first, configureDialog once the view is in
 * the dialog and the behavior is hooked up, then initViews and initListeners.
 */
package org.zenvevex.neshan.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.zenvevex.neshan.util.FontManager;

public abstract class NeshanBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private BottomSheetBehavior bottomSheetBehavior;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = createContentView();

        // The cast requires createContentView to return a ViewGroup.
        FontManager.applyFontToViews(getContext(), (ViewGroup) contentView);

        dialog.setContentView(contentView);

        attachBottomSheetBehavior(contentView);

        configureDialog(dialog);

        initViews();
        initListeners();

    }


    protected void attachBottomSheetBehavior(final View view) {
        // The view has a parent only after setContentView, and that parent's LayoutParams must be
        // CoordinatorLayout.LayoutParams, so this runs after the content is placed.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            bottomSheetBehavior = (BottomSheetBehavior) behavior;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout, so the peek height is taken
                    // once from the first measured height and later size changes leave it alone.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int height = view.getMeasuredHeight();

                    bottomSheetBehavior.setPeekHeight(height);
                }
            });
        }
    }

    protected abstract View createContentView();

    protected abstract void configureDialog(Dialog dialog);

    protected abstract void initViews();

    protected abstract void initListeners();
}
