package org.zenvevex.neshan.tools.plugins.data;

/**
 * A plugin of the plugin list, filled by Gson. maxVersionCode -1 means no upper app version.
 * status and progress are kept while the app runs.
 */
public class PluginItem {

    public enum PluginStatus {Active, NotActive, Downloading}

    public enum PluginType {dataBaseAdder, codeCompiler}

    public String tag;
    public String name;
    public String description;
    public String fileName;
    public String minVersionName;
    public int version;
    public int minVersionCode;
    public int maxVersionCode = -1;
    public int progress;
    public PluginStatus status = PluginStatus.NotActive;
    public PluginType type;
}
