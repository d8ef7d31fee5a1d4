package org.bukkit.configuration;

/**
 * Stand-in for the host's ConfigurationOptions: the character that splits a path, '.' unless set.
 */
public class ConfigurationOptions {

    private char pathSeparator = '.';

    public char pathSeparator() {
        return pathSeparator;
    }

    /** Set it before loading a file, since each key read is split as a path. */
    public ConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }
}
