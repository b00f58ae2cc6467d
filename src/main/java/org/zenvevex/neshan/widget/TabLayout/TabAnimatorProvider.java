/*
 * Builds TabAnimator instances, picking a ValueAnimator-backed backend on API 12 and up and a
 * handler-driven one below that. When the class loads, it also selects an outline strategy by API
 * level: bounds outlines on Lollipop and later, a no-op before that.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.os.Build;
import android.view.View;

class TabAnimatorProvider {

    private static final TabAnimator.AnimatorFactory FACTORY = new TabAnimator.AnimatorFactory() {
        @Override
        public TabAnimator create() {
            // HONEYCOMB_MR1 is API 12, the version ValueAnimatorImpl is written for. Older devices
            // get the handler loop.
            TabAnimator.AnimatorImpl impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                    new ValueAnimatorImpl() : new HandlerAnimator();
            return new TabAnimator(impl);
        }
    };

    private interface OutlineProvider {
        void setBoundsViewOutlineProvider(View view);
    }

    private static class LollipopOutlineProvider implements OutlineProvider {

        @Override
        public void setBoundsViewOutlineProvider(View view) {
            ViewOutlineHelper.setBoundsOutline(view);
        }
    }

    /**
     * Does nothing, because view outlines exist only from API 21.
     */
    private static class LegacyOutlineProvider implements OutlineProvider {

        @Override
        public void setBoundsViewOutlineProvider(View view) {
        }
    }

    private static OutlineProvider provider;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            provider = new LollipopOutlineProvider();
        } else {
            provider = new LegacyOutlineProvider();
        }
    }

    static TabAnimator createTabAnimator() {
        return FACTORY.create();
    }
}
