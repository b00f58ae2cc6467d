/*
 * Four scope constants, whose ordinals run 0 to 3 in declaration order.
 */
package org.zenvevex.neshan.tools;

public enum AccessScope {
    internal,
    any,
    plugin,
    none
}
