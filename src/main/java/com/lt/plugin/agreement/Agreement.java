/*
 * Implements the agreement plugin: a consent dialog whose inline links open the user agreement or
 * privacy page in a bottom sheet, plus JS-facing methods that set, read and wait for the stored
 * consent flag. Consent is kept in PrivacyPrefs, and every JS reply goes through
 * PrivacyPrefs.sendResult with code 0 for agreed and 1 otherwise. The dialog field keeps this
 * instance to one consent dialog at a time, and pendingCallback holds one JS callback from onAgree
 * until onAgreementResult answers it. Each page loads in a WebView from a configured URL, or from
 * a bundled asset chosen by locale when that URL is empty or fails.
 */
package com.lt.plugin.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lt.plugin.IAgreement;
import com.lt.plugin.JsCallback;
import com.lt.plugin.PluginRequest;
import com.lt.plugin.PrivacyPrefs;
import com.lt.plugin.ResultCallback;

import java.util.Locale;

import org.json.JSONObject;

public class Agreement implements IAgreement {
    /**
     * Consent dialog currently shown; set in showDialog and reset to null by its dismiss listener,
     * so while it is non-null further showDialog calls return at once.
     */
    private Dialog dialog;
    /**
     * JS callback parked by onAgree while consent is missing; a later onAgree replaces it, and
     * onAgreementResult answers it once and clears it.
     */
    private JsCallback pendingCallback;

    /**
     * JS entry that stores the consent flag when data has an "agreed" key and otherwise only
     * queries it; either way it replies with the stored state, 0 if agreed and 1 if not.
     */
    public void agreed(JSONObject data, PluginRequest context, JsCallback callback) {
        if (data != null && data.has("agreed")) {
            // optBoolean falls back to false when the value cannot be read as a boolean, so
            // {"agreed":"x"} records refusal.
            PrivacyPrefs.setAgreed(context, data.optBoolean("agreed", false));
        }
        PrivacyPrefs.sendResult(PrivacyPrefs.isAgreed(context) ? 0 : 1, "", callback);
    }

    /**
     * Maps the configured locale to an asset file suffix: Chinese with country CN gives "-zh",
     * Chinese with any other or no country gives "-zh-tw", and anything else, or a missing locale
     * or language, gives "". Example: zh_HK picks agreement-zh-tw.html, en_US picks
     * agreement.html.
     */
    private String getLanguageSuffix(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        if (language.startsWith("zh")) {
            if ("CN".equals(locale.getCountry())) {
                return "-zh";
            }
            return "-zh-tw";
        }
        return "";
    }

    /**
     * JS entry that shows the consent dialog and replies 0 on agreement; pressing disagree ends
     * the process, so no 1 is sent from here, and if a dialog is already open this call gets no
     * reply.
     */
    public void agreement(JSONObject data, PluginRequest context, JsCallback callback) {
        showDialog(context, (Boolean agreed) -> PrivacyPrefs.sendResult(!agreed ? 1 : 0, "", callback));
    }

    /**
     * JS entry that waits for consent: it replies 0 at once when consent is already stored, and
     * otherwise keeps the callback for onAgreementResult.
     */
    public void onAgree(JSONObject data, PluginRequest context, JsCallback callback) {
        if (PrivacyPrefs.isAgreed(context)) {
            // Drops any callback parked by an earlier call, so a later onAgreementResult does not
            // answer it.
            pendingCallback = null;
            PrivacyPrefs.sendResult(0, "", callback);
        } else {
            pendingCallback = callback;
        }
    }

    /**
     * Opens the user agreement page; the JS callback gets no reply.
     */
    public void userAgreement(JSONObject data, PluginRequest context, JsCallback callback) {
        showAgreementPage(context, true);
    }

    /**
     * Opens the privacy page; the JS callback gets no reply.
     */
    public void userPrivacy(JSONObject data, PluginRequest context, JsCallback callback) {
        showAgreementPage(context, false);
    }

    /**
     * Synchronized together with the null check, so two racing calls cannot both build a dialog.
     * The callback can only receive true, because refusing exits the process.
     */
    @Override
    public synchronized void showDialog(Context context, ResultCallback<Boolean> callback) {
        if (dialog != null) {
            return;
        }

        View view = View.inflate(context, R.layout.agreement_dialog, null);
        TextView tvMessage = view.findViewById(R.id.message);
        // Without LinkMovementMethod the TextView would not pass clicks on to the spans set below.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        String appName = context.getString(R.string.app_name);
        // The message resource fills two placeholders with the app name and is parsed as HTML, so
        // its <a> tags become URLSpans.
        String message = context.getString(R.string.agreement_message, appName, appName);
        tvMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT));

        CharSequence text = tvMessage.getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            // Span positions are read from the original text because clearSpans below strips every
            // span from the copy, including any non-link HTML styling.
            URLSpan[] urlSpans = spannable.getSpans(0, text.length(), URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (final URLSpan urlSpan : urlSpans) {
                LinkSpan linkSpan = new LinkSpan(v ->
                        showAgreementPage(context, "agreement://".equals(urlSpan.getURL())));
                style.setSpan(linkSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvMessage.setText(style);
        }

        // Neither back nor a touch outside closes the dialog, so only the two buttons below
        // dismiss it.
        dialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(view, true)
                .dismissListener(dialog -> Agreement.this.dialog = null)
                .build();

        View.OnClickListener onClickListener = v -> {
            // Dismissing triggers the dismiss listener, which resets the field for the next
            // showDialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (v.getId() == R.id.disagree) {
                // Refusal ends the whole process with status 0; nothing is stored and no callback
                // runs.
                System.exit(0);
            } else {
                // Consent is stored before the callback, so any code the callback triggers already
                // sees isAgreed as true.
                PrivacyPrefs.setAgreed(context, true);
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };

        view.findViewById(R.id.disagree).setOnClickListener(onClickListener);
        view.findViewById(R.id.agree).setOnClickListener(onClickListener);

        // In landscape the dialog width becomes 80% of the longer screen side; on a 2400x1080
        // display that is (int)(2400*0.8) = 1920 px.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 如果是横屏就替换比例
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int targetWidth = Math.max(dm.heightPixels, dm.widthPixels);
                params.width = (int) (targetWidth * 0.8f);
                window.setAttributes(params);
            }
        }

        dialog.show();
    }

    /**
     * Builds a new WebView inside a bottom sheet for the agreement page (true) or the privacy page
     * (false). Unlike showDialog it keeps no reference, so each call opens another sheet.
     */
    private void showAgreementPage(Context context, boolean agreement) {
        View view = View.inflate(context, R.layout.agreement_page, null);

        WebView webView = view.findViewById(R.id.webView);

        //设置webView属性
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Multiple-window support routes window.open and target=_blank links to onCreateWindow
        // below instead of loading them in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false); //隐藏原生的缩放控件

        settings.setDefaultTextEncodingName("UTF-8");
        //开启DOM存储
        settings.setDomStorageEnabled(true);
        // Lets an https page load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        String agreementUrl;
        if (agreement) {
            agreementUrl = context.getString(R.string.agreement_url);
            if (TextUtils.isEmpty(agreementUrl)) {
                agreementUrl = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
            }
        } else {
            agreementUrl = context.getString(R.string.privacy_url);
            if (TextUtils.isEmpty(agreementUrl)) {
                agreementUrl = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
            }
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window gets a WebView that is never put on screen. Once it is handed
                // back through the transport and the message is sent, the URL the page asked to
                // open reaches this WebView's client, which passes it to an external app.
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    WebView popupBrowser = new WebView(view.getContext());
                    // 新窗口中的链接交给外部浏览器打开
                    popupBrowser.setWebViewClient(new WebViewClient() {
                        // Both overloads are needed because older Android versions call only the
                        // String variant; returning true keeps the popup from loading anything
                        // itself.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openExternal(request.getUrl());
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openExternal(Uri.parse(url));
                            return true;
                        }

                        private void openExternal(Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Any failure to start the activity, such as no app for the URI, is
                            // caught and only printed.
                            try {
                                intent.setData(uri);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popupBrowser);
                    resultMsg.sendToTarget(); // 激活resultMsg
                }
                // Returns true, reporting a window as created, even when no transport was present.
                return true;
            }
        });
        // Every navigation in the main view loads in the same WebView, so links stay inside the
        // sheet.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl() + "");
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a broken image or script leaves the
                // current page in place.
                if (request.isForMainFrame()) {
                    loadFallback(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The legacy overload has no frame information, so any error it reports loads the
                // fallback.
                loadFallback(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    loadFallback(view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error replaces the page with the bundled copy.
                loadFallback(view);
            }

            // 加载失败时改用内置的页面
            private void loadFallback(WebView view) {
                // Rebuilds the asset URL from the same flag and the current locale, so a failing
                // remote agreement_url shows the local agreement page in the matching language.
                String defaultUrl = agreement
                        ? "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html"
                        : "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
                view.loadUrl(defaultUrl);
            }
        });
        webView.loadUrl(agreementUrl);

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);

        // Expanding in landscape shows the whole sheet rather than only its collapsed peek height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // 横屏时直接展开
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        view.findViewById(R.id.close).setOnClickListener(v->bottomSheetDialog.dismiss());
        bottomSheetDialog.show();
    }

    @Override
    public void onAgreementResult(boolean yes) {
        // The parked callback is answered once, with 0 for yes and 1 for no, and then cleared;
        // with nothing parked, the result is dropped.
        JsCallback callback = pendingCallback;
        if (callback != null) {
            PrivacyPrefs.sendResult(yes ? 0 : 1, "", callback);
            pendingCallback = null;
        }
    }

    /**
     * Clickable span that passes clicks to a listener instead of opening a URL; with a null
     * listener a click does nothing.
     */
    private static class LinkSpan extends ClickableSpan {
        private SpanClickListener listener;

        public LinkSpan(SpanClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onSpanClick(widget);
            }
        }

        public interface SpanClickListener {
            void onSpanClick(View widget);
        }
    }
}
