/*
 * Stand-in for PanoramaGL's image interface, which no registry serves (see ah). Keeps the
 * obfuscated name the app uses.
 */
package com.panoramagl;

public interface h_2 {
}
