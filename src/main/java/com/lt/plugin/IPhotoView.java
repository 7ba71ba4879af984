/*
 * Plugin contract for showing a photo gallery from parameters that carry a title, display flags,
 * counts, start and current positions, and a list of items, each holding a url and a caption.
 */
package com.lt.plugin;

import android.content.Context;

import java.util.List;

public interface IPhotoView extends PluginModule {
    class PhotoItem {
        public String url;
        public String caption;
    }

    class PhotoParams extends BaseResult {
        public String title;
        public boolean showIndicator;
        public boolean allowSave;
        public int count;
        public int startIndex;
        public int index;
        public List<PhotoItem> items;
    }

    /**
     * 显示相册
     */
    void showPhotos(Context context, PhotoParams params);
}
