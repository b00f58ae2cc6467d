package org.zenvevex.neshan.notification;

/**
 * How handler/NotificationHelper lays a notification out; stored by name (payload key "model").
 */
public enum NotificationStyle {
    normal, bigtext, bigimage, custom
}
