/*
 * Gives views in a window one app font by walking the view tree and setting each TextView's
 * typeface from one of two asset files. A single shared instance keeps a Context for loading
 * assets, and the static walkers fetch that instance for each TextView they change.
 */
package org.zenvevex.neshan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontManager {

    private static Context context;

    private static FontManager instance = null;

    /**
     * Only the Context passed on the first call is stored; later calls return the same instance
     * and ignore their argument.
     */
    public static FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager();
            FontManager.context = context;
        }
        return instance;
    }

    /**
     * Assumes the activity already has a content view: the first child of android.R.id.content is
     * treated as the root ViewGroup.
     */
    public static void applyFont(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) content.getChildAt(0);
        applyFontToViews(activity, rootView);
    }

    public static void applyFontToViews(Context context, ViewGroup viewGroup) {
        if (context == null || viewGroup == null) {
            return;
        }
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            View i = viewGroup.getChildAt(index);
            // Groups are walked recursively, so TextViews at any depth are reached, while a view
            // that is neither a group nor a TextView is left untouched.
            if (i != null && i instanceof ViewGroup) {
                applyFontToViews(context, (ViewGroup) i); // recursive call
            } else if (i != null && i instanceof TextView) {
                TextView view = (TextView) i;

                // Bold faces, including bold italic, get the bold font; plain faces get the light
                // font; italic-only faces keep their current font; a view with no typeface gets
                // the light font.
                if (view.getTypeface() != null) {
                    if (view.getTypeface().isBold()) {
                        view.setTypeface(FontManager.getInstance(context).getBoldTypeface());
                    } else if (!view.getTypeface().isItalic()) {
                        view.setTypeface(FontManager.getInstance(context).getLightTypeface());
                    }
                } else {
                    view.setTypeface(FontManager.getInstance(context).getLightTypeface());
                }
            }
        }
    }

    /**
     * Each call builds a new Typeface from the asset using the stored Context, so getInstance must
     * have run first.
     */
    public Typeface getLightTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/IRANSMLFN.ttf");
    }

    public Typeface getBoldTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/IRANSMBFN.ttf");
    }
}
