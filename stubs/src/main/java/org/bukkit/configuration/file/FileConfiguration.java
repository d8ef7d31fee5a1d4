package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Stand-in for the host's FileConfiguration: a root configuration that a file holds.
 */
public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration() {
        super(null);
    }

    @Override
    protected char pathSeparator() {
        return '.';
    }

    public abstract void save(File file) throws IOException;
}
