/*
 * Declares a plugin contract for opening a page of one target type and target ID in one open mode,
 * with extras, trade data and string parameters, reporting an integer and a string through a
 * two-value callback.
 */
package com.lt.plugin;

import android.app.Activity;

import java.io.Serializable;
import java.util.HashMap;

public interface IAlibc extends PluginModule {
    enum TargetType {
        Detail, Shop, Url, AddCart, Cart, Order
    }

    enum OpenMode {
        Auto, Native, H5
    }

    class AlibcExtras implements Serializable {
    }

    class AlibcTrade implements Serializable {
    }

    /**
     * 打开页面
     *
     * @param targetType 目标类型
     * @param targetId 目标ID
     */
    void openPage(Activity context,
                  OpenMode mode,
                  TargetType targetType,
                  String targetId,
                  AlibcExtras extras,
                  AlibcTrade trade,
                  HashMap<String, String> taoParams,
                  BiResultCallback<Integer, String> callback);
}
