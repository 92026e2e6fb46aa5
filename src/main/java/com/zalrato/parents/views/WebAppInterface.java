/*
 * Connects a WebView's JavaScript to the hosting DEMarketView: scripts read the session as JSON
 * text, open the app's settings page, close the screen and ask for an image. openImagePicker
 * starts the system picker on the activity, which must pass its result to handleActivityResult.
 * That method converts the chosen image to base64 PNG and hands it to window.onImageSelected in
 * the page.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.parents.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class WebAppInterface {

    private static final int PICK_IMAGE_REQUEST = 1;
    WebView webView;
    DEMarketView mContext;

    WebAppInterface(DEMarketView c, WebView webView) {
        mContext = c;
        this.webView = webView;

    }

    @android.webkit.JavascriptInterface
    public String session() {

        // Returns "{}" when there is no session, so the page gets an empty JSON object instead of
        // null.
        return mContext.getSession() != null
                ? mContext.getSession().toString()
                : "{}";

    }

    @JavascriptInterface
    public void openWebviewSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        mContext.startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @JavascriptInterface
    public void finishWebView() {
        finishWebView(false);
    }

    @JavascriptInterface
    public void finishWebView(boolean ssoError) {
        mContext.finish();
        if (ssoError) {
            Toast.makeText(mContext, mContext.getString(R.string.msg_market_login_sso_error), Toast.LENGTH_LONG).show();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for this picker's request code, with RESULT_OK and data, are handled; a
        // null conversion result leaves the page uncalled.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                String base64Image = convertImageToBase64(imageUri);
                if (base64Image != null) {
                    // evaluateJavascript must run on the UI thread, so the call is posted to the
                    // WebView.
                    webView.post(() -> {
                        String script = "window.onImageSelected('data:image/png;base64," + base64Image + "');";
                        webView.evaluateJavascript(script, null);
                    });
                }
            }
        }
    }

    private String convertImageToBase64(Uri imageUri) {
        try {
            InputStream inputStream = mContext.getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (inputStream != null) inputStream.close();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Any image format is re-encoded as PNG to match the data URL prefix, and NO_WRAP
            // keeps the base64 on one line so it fits inside the script's string literal.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "convertImageToBase64", e).doReportBug();
            return null;
        }
    }
}
