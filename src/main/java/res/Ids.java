package res;

import com.lt.plugin.agreement.R;

/**
 * View ids of the plug-in's layouts.
 */
public class Ids {
    public static final int message = R.id.message;
    public static final int disagree = R.id.disagree;
    public static final int agree = R.id.agree;
    public static final int webView = R.id.webView;
    public static final int close = R.id.close;
}
