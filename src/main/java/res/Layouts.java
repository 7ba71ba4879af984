package res;

import com.lt.plugin.agreement.R;

/**
 * Layout ids of the plug-in's resources.
 */
public class Layouts {
    public static final int agreementDialog = R.layout.agreement_dialog;
    public static final int agreementPage = R.layout.agreement_page;
}
