/*
 * Adds nothing to NavigatorService; every behaviour is inherited from it unchanged.
 */
package org.zenvevex.neshan.services.navigator;

import org.zenvevex.neshan.services.navigator.core.NavigatorService;

public class NavigatorServiceVariantA extends NavigatorService {

}
