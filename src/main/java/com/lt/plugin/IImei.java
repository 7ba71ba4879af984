/*
 * Plugin interface that adds no members to those of PluginModule.
 */
package com.lt.plugin;

public interface IImei extends PluginModule {
}
