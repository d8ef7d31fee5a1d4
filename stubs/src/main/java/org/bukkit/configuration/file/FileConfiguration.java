/*
 * Root section without a parent; its options set the path separator that every nested section
 * uses.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Stand-in for the host's FileConfiguration: a root configuration that a file holds.
 */
public abstract class FileConfiguration extends ConfigurationSection {

    private final ConfigurationOptions options = new ConfigurationOptions();

    protected FileConfiguration() {
        super(null);
    }

    public ConfigurationOptions options() {
        return options;
    }

    @Override
    protected char pathSeparator() {
        return options.pathSeparator();
    }

    public abstract void save(File file) throws IOException;
}
