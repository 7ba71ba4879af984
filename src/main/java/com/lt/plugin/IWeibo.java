/*
 * Plugin contract for sharing a title, text, link and image, with a string result.
 */
package com.lt.plugin;

public interface IWeibo extends PluginModule{
    /**
     * 微博分享
     */
    void share(PluginRequest context, String title, String content, String url, String imageUrl, String source
            , ResultCallback<String> callback);
}
