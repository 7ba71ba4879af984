package com.lt.plugin;

import android.content.Context;

/**
 * Plugin contract for checking whether a url can be played.
 */
public interface IVideo extends PluginModule {
    /**
     * 查看是否可以播放
     * @param url 播放的url地址
     * @return 是否可以播放
     */
    boolean canPlay(Context context, String url);
}
