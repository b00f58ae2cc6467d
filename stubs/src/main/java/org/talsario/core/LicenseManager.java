/* Stand-in for the map renderer (native map SDK): its licence check. */
package org.talsario.core;

import android.content.Context;

/**
 * The SDK's licence check. The stand-in holds no key and accepts none: every registration is refused.
 */
public class LicenseManager {

    public static boolean RegisterLicense(Context context, String licenseKey) {
        return false;
    }
}
