/*
 * Sets a view's outline to its bounds. This uses an API 21 class.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.view.View;
import android.view.ViewOutlineProvider;

class ViewOutlineHelper {

    static void setBoundsOutline(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
}
