package org.zenvevex.neshan.model.core;

/**
 * Kind of a right-menu row, read by Gson from the menu resource: layout rows (separator,
 * expander) and the kinds of layer, map and style switches the menu handler applies.
 */
public enum RightMenuItemType {
    separator, expander, action, actionMap, actionStyle, baseMap, imageOverlay, manual, manualStyle,
    map, mapStyle, metro, online, point, polygon, style
}
