package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Method;

/**
 * Request for a bottom sheet that holds a fragment.
 */
public class BottomSheetRequest<C extends Fragment> {
    private FragmentActivity fragmentManager;
    private BottomSheetLayout sheetLayout;
    private Class<C> fragmentClass;
    private boolean shouldDimContentView;
    private boolean interceptContentTouch;
    private boolean peekOnDismiss;
    private boolean dismissByBack;
    private boolean canExpand;
    private boolean canHide;
    private boolean canSlowMoveDown;
    private boolean canSlowMoveUp;
    private boolean locked;
    private boolean defaultExpanded;
    private float[] peekHeights;
    private int peekIndex;
    private Bundle arguments;

    /**
     * peekHeights and arguments keep the builder's references and are not copied.
     */
    public BottomSheetRequest(Builder<C> builder) {
        this.fragmentManager = builder.fragmentManager;
        this.sheetLayout = builder.sheetLayout;
        this.fragmentClass = builder.fragmentClass;
        this.shouldDimContentView = builder.shouldDimContentView;
        this.interceptContentTouch = builder.interceptContentTouch;
        this.peekOnDismiss = builder.peekOnDismiss;
        this.dismissByBack = builder.dismissByBack;
        this.canExpand = builder.canExpand;
        this.canHide = builder.canHide;
        this.canSlowMoveDown = builder.canSlowMoveDown;
        this.canSlowMoveUp = builder.canSlowMoveUp;
        this.locked = builder.locked;
        this.defaultExpanded = builder.defaultExpanded;
        this.peekHeights = builder.peekHeights;
        this.peekIndex = builder.peekIndex;
        this.arguments = builder.arguments;
    }

    /**
     * Show the bottom sheet with the provided configuration.
     */
    public void show() {
        applyConfig();
        sheetLayout.reset();
        sheetLayout.setPeekHeights(peekHeights);
        try {
            // the fragment is created through its static factory method looked up by name
            Method createMethod =
                    Fragment.class.getMethod("instantiate", Context.class, String.class);
            Fragment sheetFragment =
                    (Fragment) createMethod.invoke(null, fragmentManager, fragmentClass.getName());
            if (arguments != null) {
                sheetFragment.setArguments(arguments);
            }
            sheetLayout.showFragment(sheetFragment, peekIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies all the config to the sheet layout.
     */
    private void applyConfig() {
        sheetLayout.setShouldDimContentView(shouldDimContentView);
        sheetLayout.setInterceptContentTouch(interceptContentTouch);
        sheetLayout.setPeekOnDismiss(peekOnDismiss);
        sheetLayout.setDismissByBack(dismissByBack);
        sheetLayout.setCanExpand(canExpand);
        sheetLayout.setCanHide(canHide);
        sheetLayout.setCanSlowMoveDown(canSlowMoveDown);
        sheetLayout.setCanSlowMoveUp(canSlowMoveUp);
        sheetLayout.setLocked(locked);
        sheetLayout.setDefaultExpanded(defaultExpanded);
    }

    /**
     * Builder class to build a bottom sheet request with the provided config.
     */
    public static class Builder<T extends Fragment> {
        private FragmentActivity fragmentManager;
        private BottomSheetLayout sheetLayout;
        private Class<T> fragmentClass;
        private boolean shouldDimContentView = false;
        private boolean interceptContentTouch = false;
        private boolean peekOnDismiss = false;
        private boolean dismissByBack = false;
        private boolean canExpand = false;
        private boolean canHide = false;
        private boolean canSlowMoveDown = false;
        private boolean canSlowMoveUp = false;
        private boolean locked = false;
        private boolean defaultExpanded = false;
        private float[] peekHeights = null;
        /**
         * Passed to showFragment as the starting peek index.
         */
        private int peekIndex = 1;
        private Bundle arguments = null;

        /**
         * Constructs a new {@code BottomSheetRequest.Builder}.
         */
        public Builder(FragmentActivity fragmentManager, BottomSheetLayout sheetLayout,
                       Class<T> fragmentClass) {
            this.fragmentManager = fragmentManager;
            this.sheetLayout = sheetLayout;
            this.fragmentClass = fragmentClass;
        }

        /**
         * Sets whether another sheet is peeked on dismissal.
         * Default is {@code false}.
         */
        public Builder setPeekOnDismiss(boolean peekOnDismiss) {
            this.peekOnDismiss = peekOnDismiss;
            return this;
        }

        /**
         * Sets whether the sheet can be expanded.
         * Default is {@code false}.
         */
        public Builder setCanExpand(boolean canExpand) {
            this.canExpand = canExpand;
            return this;
        }

        /**
         * Providing the peek heights in float.
         *
         * @param peekHeights a list of heights in float
         */
        public Builder setPeekHeights(float... peekHeights) {
            // The varargs array is stored as given. Calling with no values stores an empty array,
            // not null.
            this.peekHeights = peekHeights;
            return this;
        }

        /**
         * Providing the arguments for the fragment.
         *
         * @param arguments the bundle of arguments
         */
        public Builder setArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        /**
         * Builds the bottom sheet request.
         */
        public BottomSheetRequest build() {
            // Each build creates a new request, but it shares the builder's array and bundle.
            return new BottomSheetRequest<>(this);
        }
    }
}
