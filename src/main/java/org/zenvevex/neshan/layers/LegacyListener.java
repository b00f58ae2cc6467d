/*
 * Deprecated callback contract with a single no-argument update hook.
 */
package org.zenvevex.neshan.layers;

@Deprecated
public interface LegacyListener {
    void onUpdate();
}
