/*
 * Plugin contract for recording an event described by a data string.
 */
package com.lt.plugin;

import android.content.Context;

public interface IMtaStat extends PluginModule {
    /**
     * 记录事件
     */
    void track(Context context, String data);
}
