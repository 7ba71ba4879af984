/*
 * Plugin contract for sharing several media strings of one type together.
 */
package com.lt.plugin;

import java.util.List;

public interface IShareImages extends PluginModule {

    /**
     * 多图分享
     */
    void shareImages(PluginRequest context, String type, List<String> medias);
}
