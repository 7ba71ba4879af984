package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

/**
 * A plain Dialog showing a custom view, built step by step.
 */
public class AppDialog {
    /**
     * Collects the dialog's settings; build() makes the Dialog.
     */
    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private View view;
        private boolean scrollable;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * @param scrollable wraps the view in a ScrollView, so long content scrolls
         */
        public Builder customView(View view, boolean scrollable) {
            this.view = view;
            this.scrollable = scrollable;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Dialog build() {
            Dialog dialog = new Dialog(context);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            View content = view;
            if (scrollable) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(view);
                content = scrollView;
            }
            dialog.setContentView(content);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }
}
