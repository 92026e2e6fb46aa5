/*
 * Hosts a marketplace web page in a WebView after a single sign-on call succeeds. On creation it
 * asks for camera and image-read permissions, turns on JavaScript and DOM storage, exposes a
 * bridge object, and starts the SSO request. The request's callback either shows an error toast
 * and closes the view, or stores the session and loads the returned URL. Permission requests are
 * granted only to that URL's origin, and localStorage is cleared after each page load. While
 * resumed, the activity is the messaging service's receiver, so marketplace pushes and back
 * presses are passed to the page as JavaScript calls.
 */
package com.zalrato.parents.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMarketSSO;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class DEMarketView extends Activity implements DEPushCallback {
    WebView webView;
    /**
     * Holds the whole SSO JSON result; it stays null until a login returns no error.
     */
    JSONObject session;

    /**
     * Kept as a field because the anonymous callback reads the result back through it after
     * doExecute finishes.
     */
    DEMarketSSO marketSSO;

    private WebAppInterface webAppInterface;

    public JSONObject getSession() {
        return session;
    }

    public void setSession(JSONObject session) {
        this.session = session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            String imagePermission;

            // From Android 13 (TIRAMISU) image reads use READ_MEDIA_IMAGES; older versions use the
            // broader READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                imagePermission = Manifest.permission.READ_MEDIA_IMAGES;
            } else
                imagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;

            // The request is asynchronous, so setup and the SSO call go on without waiting for the
            // user's answer.
            requestPermissions(new String[]{Manifest.permission.CAMERA, imagePermission}, 9);

            setContentView(R.layout.view_webview_market);
            webView = findViewById(R.id.web_view_market);
            // Pages loaded from file URLs may not read other files or other origins.
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // exposed to the page's JavaScript as "Mobile"
            webAppInterface = new WebAppInterface(this, webView);
            webView.addJavascriptInterface(webAppInterface, "Mobile");
            // Must run after webAppInterface is created, because the login callback reads its
            // mContext and calls finishWebView.
            callLoginSSO();
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume() {
        // The receiver is a single static slot, so only the most recently resumed activity gets
        // push callbacks.
        DEMessagingService.currentReceiver = this;
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared only if still this activity, so a receiver set by another activity in the
        // meantime is kept.
        if (DEMessagingService.currentReceiver == this)
            DEMessagingService.currentReceiver = null;
        webView.onPause();
        super.onPause();
    }

    /**
     * The url parameter is captured by the chrome client and used as the reference origin for
     * every later permission request.
     */
    protected void callMarketWebview(final String url) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny decision is posted to the UI thread.
                DEMarketView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only the market page itself gets its requested resources
                        if (isSameOrigin(request.getOrigin(), Uri.parse(url))) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                final ProgressBar progressBar = findViewById(R.id.progress_bar_market);
                final ImageView splashScreen = findViewById(R.id.splash_screen_market);
                progressBar.setVisibility(View.GONE);
                splashScreen.setVisibility(View.GONE);

                // Runs after every finished page load, including later navigations, so storage
                // never carries over between pages.
                webView.evaluateJavascript("localStorage.clear();", null);
                super.onPageFinished(view, url);
            }
        });

        webView.loadUrl(url);
        webView.requestFocus();
    }

    /**
     * Compares scheme, host and effective port, ignoring case. For example, an origin of https
     * with host shop and no port matches a page of https, host shop, port 443, because both
     * resolve to 443. An http origin never matches an https page.
     */
    private static boolean isSameOrigin(Uri origin, Uri page) {
        if (origin == null || page == null || origin.getScheme() == null || origin.getHost() == null)
            return false;
        return origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost().equalsIgnoreCase(page.getHost())
                && effectivePort(origin) == effectivePort(page);
    }

    /**
     * An explicit port wins; otherwise https gives 443 and http gives 80. Any other scheme without
     * a port gives -1, so two such URIs compare equal on port.
     */
    private static int effectivePort(Uri uri) {
        if (uri.getPort() != -1)
            return uri.getPort();
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme))
            return 443;
        if ("http".equalsIgnoreCase(scheme))
            return 80;
        return -1;
    }

    /**
     * Creates the SSO caller with a callback that only acts on finish, then starts it with
     * doExecute.
     */
    protected void callLoginSSO() {
        marketSSO = new DEMarketSSO(new DEServiceCaller.ServiceCallback() {
            @Override
            public void onServiceStart(DEServiceCaller serviceCaller) {

            }

            @Override
            public void onServiceFinish(DEServiceCaller serviceCaller) {
                // Stays empty when the response has no mkt_url, and that empty string is what gets
                // loaded.
                String storeUrl = "";
                JSONObject session = marketSSO.getJsonResult();
                Context mContext = webAppInterface.mContext;
                try {
                    // A response without data is sent to the catch block, which shows the generic
                    // error message.
                    if (!marketSSO.getJsonResult().has("data"))
                        throw new Exception("Invalid response");
                    JSONObject loginResultJson = marketSSO.getJsonResult().getJSONObject("data");
                    if (loginResultJson.has("error")) {
                        JSONObject errorJSON = loginResultJson.getJSONObject("error");

                        // The view is closed before the toast; the toast uses the bridge's context
                        // rather than the activity.
                        webAppInterface.finishWebView();

                        switch (errorJSON.getString("code")) {
                            case "ER0006":
                            {
                                // For ER0006, entity "user" means an inactive user; any other
                                // entity gets the not-found message.
                                if (errorJSON.getString("entity").equals("user"))
                                    Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error_due_to_user_is_not_active), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error_due_to_user_not_found), Toast.LENGTH_LONG).show();
                                return;
                            }

                            case "ER0028":
                            {
                                Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error_due_to_user_not_associated_with_stores), Toast.LENGTH_LONG).show();
                                return;
                            }

                            case "ER0030":
                            {
                                Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error_due_to_user_has_no_children_associated), Toast.LENGTH_LONG).show();
                                return;
                            }

                            default:
                                Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error), Toast.LENGTH_LONG).show();
                                return;
                        }
                    } else {
                        if (loginResultJson.has("mkt_url"))
                            storeUrl = loginResultJson.getString("mkt_url");

                        // The session is stored only on this success path, just before the page
                        // loads.
                        setSession(session);
                        callMarketWebview(storeUrl);
                    }
                } catch (Exception e) {
                    // Inside the callback, this is the anonymous callback object, so the bug
                    // report carries its class name.
                    new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();

                    webAppInterface.finishWebView();

                    Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onServiceCancel(DEServiceCaller serviceCaller) {

            }
        }, this);

        marketSSO.doExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // webAppInterface is null if onCreate failed before creating it.
        if (webAppInterface != null) {
            webAppInterface.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity does not close itself; the page's window.onBack
        // decides what back does.
        webView.post(() -> webView.evaluateJavascript("window.onBack();", null));
    }

    @Override
    public void onPushNotification(RemoteMessage remoteMessage) {
        try {
            // Only marketplace commands are forwarded. A missing command makes parseInt throw,
            // which is caught and reported.
            if (Integer.parseInt(remoteMessage.getData().get("command")) != DEMessagingService.COMMAND_MARKETPLACE)
                return;

            String parameters = remoteMessage.getData().get("parameters");
            JSONObject notification = new JSONObject();
            notification.put("body", remoteMessage.getData().get("message"));
            if (parameters != null) {
                JSONObject parametersJson = new JSONObject(parameters);
                // A parameters JSON without a title throws here and the notification is dropped.
                notification.put("title", parametersJson.get("title"));
                notification.put("data", parametersJson);
            } else {
                notification.put("title", this.getString(R.string.new_push_notification));
            }
            // passed as a properly escaped JavaScript string literal
            String js = "window.onNotificationReceived(" + JSONObject.quote(notification.toString()) + ")";
            // Posted because WebView calls must run on the UI thread and push callbacks may arrive
            // on another thread.
            webView.post(() -> webView.evaluateJavascript(js, null));
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onPushNotification", e).doReportBug();
        }
    }
}
