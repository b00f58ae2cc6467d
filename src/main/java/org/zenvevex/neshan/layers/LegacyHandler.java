/*
 * Deprecated callback contract with one start hook and one stop hook.
 */
package org.zenvevex.neshan.layers;

@Deprecated
public interface LegacyHandler {
    void onStart();

    void onStop();
}
