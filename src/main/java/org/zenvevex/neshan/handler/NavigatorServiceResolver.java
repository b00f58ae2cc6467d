/*
 * Decides which navigator service class this build uses, then checks whether that service is
 * running or stops it. Both the running check and the stop call go through getNavigatorClass, so
 * they always act on the same class.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.services.navigator.KarajNavigatorService3;
import org.zenvevex.neshan.services.navigator.NavigatorServiceVariantA;
import org.zenvevex.neshan.services.navigator.NavigatorServiceVariantB;
import org.zenvevex.neshan.services.navigator.core.NavigatorService;

public class NavigatorServiceResolver {

    public static boolean isNavigatorRunning(Context context) {
        return AppHelper.isServiceRunning(context, getNavigatorClass());
    }

    public static void stopNavigator(Context context) {
        context.stopService(new Intent(context, getNavigatorClass()));
    }

    // Navigator service class for the city this build targets
    public static Class<?> getNavigatorClass() {
        // The switch value is the literal "karaj", so the karaj case is taken and
        // KarajNavigatorService3 is returned; the other cases and the NavigatorService fallback
        // come into play only if that literal is changed.
        switch ("karaj") {
            case "mashhad":
                return NavigatorServiceVariantA.class;
            case "tehran":
                return NavigatorServiceVariantB.class;
            case "karaj":
                return KarajNavigatorService3.class;
        }
        return NavigatorService.class;
    }
}
