package com.lt.plugin;

import android.app.Activity;
import android.content.ContextWrapper;

/**
 * What the host passes to a plug-in for one JS call: a Context around the host's Activity.
 */
public class PluginRequest extends ContextWrapper {
    public PluginRequest(Activity activity) {
        // ContextWrapper passes every Context call, such as getSharedPreferences, to this
        // Activity.
        super(activity);
    }
}
