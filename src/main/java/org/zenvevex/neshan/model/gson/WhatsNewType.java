package org.zenvevex.neshan.model.gson;

public enum WhatsNewType {
    Main, Separator, Optimization, BugFix, NewFeature
}
