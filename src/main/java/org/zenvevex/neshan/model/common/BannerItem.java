package org.zenvevex.neshan.model.common;

/**
 * A clickable text row of a bottom sheet. iconPosition: 0 left, 1 top, 2 right, 3 bottom;
 * iconColor is a colour value, textColor a colour resource; 0 leaves a value unset.
 */
public class BannerItem {

    public String text;
    public int iconRes;
    public int iconPosition;
    public int iconColor;
    public int backgroundRes;
    public int textColor;
    public int gravity;
    public Runnable action;

    public BannerItem(String text, int iconRes, int iconPosition, int iconColor, int backgroundRes, int textColor, int gravity, Runnable action) {
        this.text = text;
        this.iconRes = iconRes;
        this.iconPosition = iconPosition;
        this.iconColor = iconColor;
        this.backgroundRes = backgroundRes;
        this.textColor = textColor;
        this.gravity = gravity;
        this.action = action;
    }
}
