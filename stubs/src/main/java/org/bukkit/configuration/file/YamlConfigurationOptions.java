// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions (the options bStats and NexCore set).
package org.bukkit.configuration.file;

/** copyDefaults (save and list the defaults too) and the header written atop the file. */
public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header = "";

    YamlConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    @Deprecated
    public YamlConfigurationOptions header(String value) {
        this.header = value == null ? "" : value;
        return this;
    }
}
