package org.zenvevex.neshan.tools;

/**
 * Five screen identifiers; the comma after the last one is legal Java.
 */
public enum ScreenId {
    Navigator,
    RightMenu5,
    Splash,
    Map,
    Database,
}
