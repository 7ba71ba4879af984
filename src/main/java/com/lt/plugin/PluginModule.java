package com.lt.plugin;

/**
 * Marker for every plug-in contract that the host app looks up and calls.
 */
public interface PluginModule {
}
