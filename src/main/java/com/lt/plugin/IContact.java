/*
 * Extends PluginModule with two no-argument, void operations on contact data.
 */
package com.lt.plugin;

public interface IContact extends PluginModule{

    /**
     * 同步联系人信息
     */
    void syncContacts();

    /**
     * 释放联系人信息
     */
    void releaseContacts();

}
