/*
 * Drives the plug-in the way a host app would, inside a Robolectric test that draws with native
 * graphics. It applies optional resource qualifiers, builds an Activity, and shows the agreement
 * dialog if the stored flag is unset. It then runs each step from the "steps" system property: a
 * step either clicks a view by its id name in the topmost window, or calls a public Agreement
 * method by reflection and prints each answer. After each step the main looper is drained and the
 * topmost window is saved as a numbered PNG.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.lt.plugin.JsCallback;
import com.lt.plugin.PluginRequest;
import com.lt.plugin.PrivacyPrefs;
import com.lt.plugin.agreement.Agreement;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host app's part: loads the plug-in into an Activity, shows the agreement dialog when not
 * yet agreed, then runs the steps of -Dsteps ("NAME [JSON]" calls a JS method, "tap ID" clicks a
 * view), saving the window on top as target/host-N.png after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgreementHost {
    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            // Qualifiers such as "zh-rCN" or "land" must be set before the Activity is built, so
            // that its resources resolve for that locale or orientation.
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginRequest request = new PluginRequest(activity);
        Agreement agreement = new Agreement();
        if (!PrivacyPrefs.isAgreed(request)) {
            // The dialog's result goes to onAgreementResult, the same entry point the tests call
            // directly, so a pending onAgree call can be answered.
            agreement.showDialog(request, agreement::onAgreementResult);
        }
        int n = 0;
        // A missing property splits into one empty string, which the check below skips;
        // "agreement;tap agree" gives two steps.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps JSON with spaces in one piece: "agreed {"agreed": true}" splits
            // into the name and the whole object.
            String[] parts = step.split("\\s+", 2);
            if (parts[0].equals("tap")) {
                int id = activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName());
                // The search starts at the topmost window, so a tap reaches a dialog's button
                // rather than the Activity's content.
                topView().findViewById(id).performClick();
            } else {
                String name = parts[0];
                JSONObject data = parts.length > 1 ? new JSONObject(parts[1]) : null;
                JsCallback callback = result -> System.out.println(name + " -> " + result);
                // getMethod only finds public methods with exactly this parameter list; an unknown
                // name throws and ends the run.
                Agreement.class.getMethod(name, JSONObject.class, PluginRequest.class, JsCallback.class)
                        .invoke(agreement, data, request, callback);
            }
            // Draining the looper runs posted work, such as showing or dismissing a dialog, before
            // the capture.
            shadowOf(Looper.getMainLooper()).idle();
            View top = topView();
            Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new Canvas(bitmap));
            String file = "target/host-" + (++n) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            WebView webView = findWebView(top);
            System.out.println(step + ": " + file + (webView == null ? "" : " " + webView.getUrl()));
        }
    }

    private static View topView() {
        // The last root name is taken as the most recently added window, for example a page dialog
        // over the agreement dialog.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
