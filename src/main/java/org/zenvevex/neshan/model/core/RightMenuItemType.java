package org.zenvevex.neshan.model.core;

/**
 * Kind of a right-menu row, read by Gson from the menu resource.
 */
public enum RightMenuItemType {
    separator, expander, action, baseMap
}
