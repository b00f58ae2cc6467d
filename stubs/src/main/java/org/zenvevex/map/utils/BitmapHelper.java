/* Stand-in for the map renderer's view library: the same helper under its second package name. */
package org.zenvevex.map.utils;

public class BitmapHelper extends org.zenvevex.map.util.BitmapHelper {
}
