package org.zenvevex.neshan.routing.cache;

import org.zenvevex.neshan.routing.cache.RoutingUtils.RoutingType;

/**
 * One routing mode of the routing screen: its icons, colour, title, option texts with their
 * defaults, and whether its options are checked or picked one at a time. flag is set for car,
 * bus and hybrid.
 */
public class RoutingOption {

    private final int smallIcon;
    private final int largeIcon;
    private final int color;
    private final int title;
    private final int optionTexts;
    private final int optionDefaults;
    private final RoutingType type;
    private final int selectionModeChecked;
    private final boolean flag;

    public RoutingOption(int smallIcon, int largeIcon, int color, int title, int optionTexts, int optionDefaults,
                         RoutingType type, int selectionModeChecked, boolean flag) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.color = color;
        this.title = title;
        this.optionTexts = optionTexts;
        this.optionDefaults = optionDefaults;
        this.type = type;
        this.selectionModeChecked = selectionModeChecked;
        this.flag = flag;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getColor() {
        return color;
    }

    public int getTitle() {
        return title;
    }

    public int getOptionTexts() {
        return optionTexts;
    }

    public int getOptionDefaults() {
        return optionDefaults;
    }

    public RoutingType getType() {
        return type;
    }

    public int getSelectionModeChecked() {
        return selectionModeChecked;
    }

    public boolean getFlag() {
        return flag;
    }
}
