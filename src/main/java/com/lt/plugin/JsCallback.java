package com.lt.plugin;

import org.json.JSONObject;

/**
 * The host's handle for answering one call from the page's JS.
 */
public interface JsCallback {
    /**
     * Gets the answer, for example {"code":0,"message":...} from PrivacyPrefs.sendResult.
     */
    void call(JSONObject result);
}
