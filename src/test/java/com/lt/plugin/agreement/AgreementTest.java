/*
 * Tests the plug-in's JS-facing methods by calling them through reflection, the same way the host
 * does. The test records the "code" of each answer in order and checks that sequence against what
 * is expected. It also inspects the dialogs and WebViews the plug-in shows. setUp builds a fresh
 * Activity and PluginRequest before each test, and pageUrl calls it again after changing
 * qualifiers so the new locale takes effect. The Agreement instance and the list of codes live in
 * fields, so every test starts with both unused.
 */
package com.lt.plugin.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lt.plugin.JsCallback;
import com.lt.plugin.PluginRequest;
import com.lt.plugin.PrivacyPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the plug-in's jobs as the host joins it: an Activity wrapped in a PluginRequest, and a
 * JsCallback that records the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private static final String ASSETS = "file:///android_asset/";

    private Activity activity;
    private PluginRequest request;
    private final Agreement agreement = new Agreement();
    /**
     * Answer codes in the order they arrive; an answer without a code is recorded as -1, so it
     * cannot be mistaken for 0.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        request = new PluginRequest(activity);
    }

    /**
     * Passes null data when no JSON is given, then drains the main looper so posted UI work
     * finishes before any assertion.
     */
    private void call(String method, String data) throws Exception {
        Agreement.class.getMethod(method, JSONObject.class, PluginRequest.class, JsCallback.class)
                .invoke(agreement, data == null ? null : new JSONObject(data), request,
                        (JsCallback) result -> codes.add(result.optInt("code", -1)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCodes(Integer... expected) {
        assertEquals(Arrays.asList(expected), codes);
    }

    /**
     * Robolectric's most recent dialog: after a page is opened this is the page, not the agreement
     * dialog.
     */
    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private WebView pageWebView() {
        Dialog page = latestDialog();
        assertTrue(page.isShowing());
        return page.findViewById(R.id.webView);
    }

    @Test
    public void agreedStoresTheFlagAndReportsIt() throws Exception {
        // Expected codes: true stores the flag and answers 0; null data leaves the flag unchanged
        // and answers 0; false clears it and answers 1, giving 0, 0, 1.
        call("agreed", "{\"agreed\":true}");
        assertTrue(PrivacyPrefs.isAgreed(request));
        call("agreed", null);
        assertTrue(PrivacyPrefs.isAgreed(request));
        call("agreed", "{\"agreed\":false}");
        assertFalse(PrivacyPrefs.isAgreed(request));
        assertCodes(0, 0, 1);
    }

    @Test
    public void agreementDialogAgreeStoresAndAnswers() throws Exception {
        call("agreement", null);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        String appName = request.getString(R.string.app_name);
        assertTrue(text.toString().contains("Welcome to " + appName));
        // Both links are ClickableSpans and none are URLSpans, so a tap opens a page inside the
        // plug-in rather than going to a URL handler.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        // Showing the dialog answers nothing; the answer waits for the user's choice.
        assertCodes();

        // Agree must dismiss the dialog, store the flag and answer 0, and the idle lets the
        // dismissal run.
        dialog.findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(PrivacyPrefs.isAgreed(request));
        assertCodes(0);
    }

    @Test
    public void onAgreeWaitsForOneResultUnlessAlreadyAgreed() throws Exception {
        // While the flag is unset, onAgree answers nothing until a result arrives, and only the
        // first result counts: two trues give one 0.
        call("onAgree", null);
        assertCodes();
        agreement.onAgreementResult(true);
        agreement.onAgreementResult(true);
        assertCodes(0);
        call("onAgree", null);
        agreement.onAgreementResult(false);
        assertCodes(0, 1);
        call("agreed", "{\"agreed\":true}");
        call("onAgree", null);
        // The trace is 0 from the first true, 1 from false, 0 from the agreed call, then 0 at once
        // from onAgree because the flag is already set.
        assertCodes(0, 1, 0, 0);
    }

    /**
     * Rebuilds the Activity after setting the qualifiers so the new language is used, then checks
     * that Close dismisses the page.
     */
    private String pageUrl(String method, String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        setUp();
        call(method, null);
        Dialog page = latestDialog();
        String url = shadowOf(pageWebView()).getLastLoadedUrl();
        page.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
        return url;
    }

    @Test
    public void pagesLoadTheBundledPageForTheLanguage() throws Exception {
        // The bundled file depends on language and region: no suffix for English, "-zh" for
        // zh-rCN, and "-zh-tw" for zh-rTW.
        assertEquals(ASSETS + "agreement.html", pageUrl("userAgreement", "en-rUS"));
        assertEquals(ASSETS + "privacy-zh.html", pageUrl("userPrivacy", "zh-rCN"));
        assertEquals(ASSETS + "agreement-zh-tw.html", pageUrl("userAgreement", "zh-rTW"));
    }

    @Test
    public void dialogIsShownOnceAndItsLinksOpenTheirPages() throws Exception {
        agreement.showDialog(request, null);
        Dialog dialog = latestDialog();
        // A second showDialog while the first is showing must reuse that dialog instead of adding
        // another one.
        agreement.showDialog(request, null);
        assertSame(dialog, latestDialog());

        TextView message = dialog.findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first link opens the agreement page and the second opens the privacy page, each in a
        // new page dialog.
        links[0].onClick(message);
        assertEquals(ASSETS + "agreement.html", shadowOf(pageWebView()).getLastLoadedUrl());
        links[1].onClick(message);
        assertEquals(ASSETS + "privacy.html", shadowOf(pageWebView()).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDialogTakesFourFifthsOfTheLongSide() {
        agreement.showDialog(request, null);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width is 80% of the longer screen side; for example, a long side of 800 px expects 640.
        int expected = (int) (Math.max(dm.widthPixels, dm.heightPixels) * 0.8f);
        assertTrue(dm.widthPixels > dm.heightPixels);
        assertEquals(expected, latestDialog().getWindow().getAttributes().width);
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary between calls.
     */
    private static WebResourceRequest webRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void loadErrorsSwitchToTheBundledPage() throws Exception {
        call("userPrivacy", null);
        WebView webView = pageWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String remote = "https://example.com/privacy";
        String bundled = ASSETS + "privacy.html";

        webView.loadUrl(remote);
        // Errors on subresources such as a stylesheet are ignored, so the remote URL stays loaded.
        client.onReceivedError(webView, webRequest(remote + ".css", false), null);
        client.onReceivedHttpError(webView, webRequest(remote + ".css", false), null);
        assertEquals(remote, shadowOf(webView).getLastLoadedUrl());
        // A failure of the main frame switches the page to its bundled copy.
        client.onReceivedError(webView, webRequest(remote, true), null);
        assertEquals(bundled, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(remote);
        client.onReceivedHttpError(webView, webRequest(remote, true), null);
        assertEquals(bundled, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(remote);
        // An SSL error also switches to the bundled page, even though the handler and error
        // arguments here are null.
        client.onReceivedSslError(webView, null, null);
        assertEquals(bundled, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void popupNavigationOpensOutside() throws Exception {
        call("userAgreement", null);
        WebView webView = pageWebView();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must accept the popup and put a WebView into the transport; that popup's
        // client takes over navigation and starts an ACTION_VIEW intent for the link.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));

        WebView popup = transport.getWebView();
        String link = "https://example.com/terms";
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, webRequest(link, true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(link), intent.getData());
    }
}
