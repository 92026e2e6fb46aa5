/*
 * Performs the app's direct HTTP traffic with HttpURLConnection: encrypted gateway posts that
 * return JSON or an image, media uploads, and GETs into memory or into a file. Each request goes
 * through openConnection, an optional writeBody, checkResponseCode and readBody, and the
 * connection is disconnected in finally. Static state is shared across threads: the address list
 * and its index, the pending JWT under jwtLock, and the last application context. storeJWT or
 * retrieveJWT must have set that context before gateway posts can read the JWT preference or add
 * registerCode. The app cookie of a gateway reply becomes the pending JWT, so the next post sends
 * it.
 */
package com.zalrato.common.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.CookieManager;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.cripto.DECriptonico;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.util.DEDateTime;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Gateway addresses, the session JWT and the calls that do not go through Volley.
 *
 * Addresses come from "gateway.addresses" in /com/zalrato/common/gateway.properties; rotation moves
 * to the next one. A JWT received in Set-Cookie is kept in memory and in the WebView CookieManager
 * under the base address until storeJWT saves it in the JWT preference, which DEVolleyQueue sends
 * as the Cookie header.
 */
public final class DEConnectionManager {

    /**
     * When true, getBaseGatewayAddress ignores the configured list and the index and returns
     * DEV_GATEWAY_ADDRESS.
     */
    public static boolean enableDevMode = false;

    private static final String DEV_GATEWAY_ADDRESS = "https://dev.school-diary.example/";
    private static final String PROPERTIES = "/com/zalrato/common/gateway.properties";
    private static final String VIDEO_THUMBNAIL_TAG = "#DE_VIDEO_THUMBNAIL=";
    /**
     * Milliseconds, used for both the connect and the read timeout, so a stalled transfer fails
     * after 30 s without data on one read, not after 30 s in total.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Size of each write chunk in writeBody and of the read buffer in readBody, which sets how
     * often progress can be reported.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * settings must be declared before gatewayAddresses: static fields initialize in textual
     * order, and loadGatewayAddresses reads settings.
     */
    private static final Properties settings = loadSettings();
    private static final String[] gatewayAddresses = loadGatewayAddresses();
    /**
     * Index into gatewayAddresses; volatile so that getBaseGatewayAddress, which reads it without
     * the lock, sees the latest rotation.
     */
    private static volatile int gatewayIndex = 0;

    private static final Object jwtLock = new Object();
    /**
     * JWT cookie taken from a reply and not yet saved by storeJWT; null when there is none.
     */
    private static String pendingJWT = null;
    /**
     * Set only by rememberContext; read by getStoredJWT and doGatewayPost.
     */
    private static volatile Context applicationContext = null;

    private DEConnectionManager() {
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        try (InputStream input = DEConnectionManager.class.getResourceAsStream(PROPERTIES)) {
            // getResourceAsStream gives null for a missing resource; that is turned into an
            // exception so it is reported like a load failure.
            if (input == null)
                throw new IOException("Missing " + PROPERTIES);
            properties.load(input);
        } catch (Exception e) {
            // A failure is only reported. The properties read so far, possibly none, are returned
            // so class initialization goes on, and an empty address list then follows.
            new DEBug("DEConnectionManager", "loadSettings", e).doReportBug();
        }
        return properties;
    }

    private static String[] loadGatewayAddresses() {
        List<String> addresses = new ArrayList<>();
        // Comma-separated. Each entry is trimmed, empty ones such as in "a,,b" or after a trailing
        // comma are dropped, and "a" becomes "a/". With the setting absent, "" splits into one
        // empty entry and the array ends up empty.
        for (String address : settings.getProperty("gateway.addresses", "").split(",")) {
            address = address.trim();
            if (!address.isEmpty())
                addresses.add(address.endsWith("/") ? address : address + "/");
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Ends with "/", so callers append paths without a leading slash.
     */
    public static String getBaseGatewayAddress() {
        if (enableDevMode)
            return DEV_GATEWAY_ADDRESS;
        // With no configured addresses an empty string is returned, so callers get only their
        // relative path.
        if (gatewayAddresses.length == 0)
            return "";
        return gatewayAddresses[gatewayIndex];
    }

    public static synchronized void rotateBaseGatewayAddress() {
        if (gatewayAddresses.length > 0)
            gatewayIndex = (gatewayIndex + 1) % gatewayAddresses.length;
    }

    /**
     * @param cookie the "NAME=value" part of Set-Cookie that holds the app cookie
     */
    public static void setJWTCookie(String cookie) {
        // Null or blank cookies are ignored, and any JWT already pending is kept.
        if (cookie == null || cookie.trim().isEmpty())
            return;
        synchronized (jwtLock) {
            // Kept in memory first, so getStoredJWT can send it before storeJWT has saved it.
            pendingJWT = cookie.trim();
        }
        // Written under the base address current at this moment, so it follows any rotation done
        // before this call.
        setWebViewCookie(cookie.trim());
    }

    public static void storeJWT(Context context) throws Exception {
        rememberContext(context);
        synchronized (jwtLock) {
            // The pending value is cleared only after setJWT reports success; on false it stays
            // pending for a later storeJWT. The check and the save run under jwtLock, so a cookie
            // arriving meanwhile cannot be cleared unsaved.
            if (pendingJWT != null && DEUserPreferences.setJWT(context, pendingJWT))
                pendingJWT = null;
        }
    }

    public static void retrieveJWT(Context context) throws Exception {
        rememberContext(context);
        // Only the WebView is updated. pendingJWT is left as it is, and getStoredJWT reads the
        // preference itself when nothing is pending.
        String jwt = DEUserPreferences.getJWT(context);
        if (jwt != null && !jwt.isEmpty())
            setWebViewCookie(jwt);
    }

    private static void rememberContext(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            // The application context is kept when there is one; later gateway posts read it
            // because they receive no context from the caller.
            applicationContext = application != null ? application : context;
        }
    }

    private static String getStoredJWT() {
        synchronized (jwtLock) {
            // A pending JWT takes precedence over the saved preference, since it is the newest one
            // received.
            if (pendingJWT != null)
                return pendingJWT;
        }
        Context context = applicationContext;
        // Before any storeJWT or retrieveJWT call there is no context, so "" is returned and
        // doGatewayPost sends no Cookie header.
        if (context == null)
            return "";
        String jwt = DEUserPreferences.getJWT(context);
        return jwt != null ? jwt : "";
    }

    private static void setWebViewCookie(String cookie) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(getBaseGatewayAddress(), cookie);
            // flush writes the cookie store to storage right away rather than leaving it to the
            // WebView.
            cookieManager.flush();
        } catch (RuntimeException | LinkageError e) {
            // A CookieManager failure, such as on a device with no usable WebView, is reported and
            // not rethrown, so the caller carries on.
            new DEBug("DEConnectionManager", "setWebViewCookie", new Exception(e)).doReportBug();
        }
    }

    /**
     * Same rule as DEVolleyQueue.loadResponseCookie: the last "; "-separated part that contains
     * the app cookie name replaces every stored WebView cookie.
     */
    private static void loadResponseCookie(HttpURLConnection connection, String appCookieName) {
        // Without an app cookie name, reply cookies are ignored.
        if (appCookieName == null || appCookieName.isEmpty())
            return;
        String cookieToGo = "";
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status-line entry has a null key, which equalsIgnoreCase treats as no match.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey()))
                continue;
            for (String value : header.getValue()) {
                for (String part : value.split("; ")) {
                    // This is a substring match on the whole part, name or value. With "APP=abc;
                    // Path=/; HttpOnly" and the name APP, the part "APP=abc" is kept; a later
                    // matching part in any Set-Cookie header replaces it.
                    if (part.contains(appCookieName))
                        cookieToGo = part;
                }
            }
        }
        if (cookieToGo.isEmpty())
            return;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Every WebView cookie is removed, not only the old JWT, and only when a new one was
            // found. The null callback means the removal is not waited for.
            cookieManager.removeAllCookies(null);
        } catch (RuntimeException | LinkageError e) {
            new DEBug("DEConnectionManager", "loadResponseCookie", new Exception(e)).doReportBug();
        }
        // Runs even if the clearing failed, so the new JWT is still kept pending.
        setJWTCookie(cookieToGo);
    }

    /**
     * A reply without "response": true and without a serviceError gets Internal.Error.Unexpected,
     * so a failed response always carries an error code.
     */
    public static DEServiceResponse getServiceResponse(JSONObject jsonObject) throws Exception {
        DEServiceResponse serviceResponse = new DEServiceResponse(jsonObject);
        // An OK reply keeps whatever error it carries; only a failure with no error gets the
        // fallback code.
        if (!serviceResponse.isResponseOk() && serviceResponse.getServiceError() == null) {
            JSONObject error = new JSONObject();
            error.put("code", "Internal.Error.Unexpected");
            serviceResponse.setServiceError(new DEServiceError(error));
        }
        return serviceResponse;
    }

    public static DEServiceResponse getServiceResponse(JsonNode jsonNode) throws Exception {
        // Converts through the JSON text, so Jackson replies go through the same rule as org.json
        // ones.
        return getServiceResponse(new JSONObject(jsonNode.toString()));
    }

    public static JSONObject doPostMessage(String requestType, String appCookieName, String address, String className,
                                           String methodName, JSONObject params,
                                           DEConnectionProgressObserver observer) throws Exception {
        // Without extra bytes, the params go unchanged to the full overload.
        return doPostMessage(requestType, appCookieName, address, className, methodName, params, null, observer);
    }

    /**
     * @param extra bytes sent with the call, as DEVideo.getThumbnailBytes gives them: base64
     *              encoded without the "#DE_VIDEO_THUMBNAIL=" tag, in "thumbnail" next to
     *              "uploadHash" (inside parameters.data when that is an object, else in
     *              parameters), so they stay inside the encrypted JSON body.
     */
    public static JSONObject doPostMessage(String requestType, String appCookieName, String address, String className,
                                           String methodName, JSONObject params, byte[] extra,
                                           DEConnectionProgressObserver observer) throws Exception {
        if (extra != null) {
            // A null params is replaced by a new object only when there are extra bytes to carry.
            if (params == null)
                params = new JSONObject();
            putExtra(params, extra);
        }
        byte[] reply = doGatewayPost(requestType, appCookieName, address, className, methodName, params, observer);
        // The decrypted reply must be a UTF-8 JSON object; anything else makes the JSONObject
        // constructor throw.
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /**
     * The decrypted reply is either gateway JSON, which sets the service response (an error, for
     * instance), or the raw image bytes, which mean success.
     */
    public static DEImage doQueryImage(String requestType, String appCookieName, String address, String className,
                                       String methodName, JSONObject params,
                                       DEConnectionProgressObserver observer) throws Exception {
        byte[] reply = doGatewayPost(requestType, appCookieName, address, className, methodName, params, observer);
        DEImage image = new DEImage();
        // Only the first non-whitespace byte is checked, so any reply starting with '{' is read as
        // JSON.
        if (isJsonObject(reply)) {
            image.setServiceResponse(getServiceResponse(new JSONObject(new String(reply, StandardCharsets.UTF_8))));
        } else {
            // Anything else must decode as an image; empty or undecodable bytes throw IOException
            // from decodeBitmap.
            image.setBitmapImage(decodeBitmap(reply, address));
            image.setServiceResponse(new DEServiceResponse(true));
        }
        return image;
    }

    /**
     * Posts the bytes as a media upload named by their SHA-256 in hex, to the setting upload.address
     * when it is given in place of the address that the caller names. The upload hash returned is
     * the "name" of the stored object from the JSON reply, or that SHA-256 when the reply has none.
     */
    public static String doUploadBytes(String address, byte[] data, DEConnectionProgressObserver observer) throws Exception {
        if (data == null)
            throw new IOException("Nothing to upload");
        // 64 lowercase hex characters that depend only on the bytes, so uploading the same content
        // twice uses the same name.
        String hash = sha256(data);
        // The configured upload.address replaces the argument whenever the setting exists; the
        // argument is only the fallback.
        address = settings.getProperty("upload.address", address);
        // Joins with "&" when the address already has a query: "u?k=1" becomes
        // "u?k=1&uploadType=media&name=" followed by the hash, while "u" becomes
        // "u?uploadType=media&name=" followed by the hash.
        String url = address + (address.contains("?") ? "&" : "?") + "uploadType=media&name=" + hash;
        HttpURLConnection connection = openConnection(url, "POST");
        try {
            // The type is guessed from the bytes themselves; see guessContentType.
            connection.setRequestProperty("Content-Type", guessContentType(data));
            writeBody(connection, data, observer);
            checkResponseCode(connection);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The reply is read without an observer, so this call reports only upload progress.
            readBody(connection, reply, null);
            String name = isJsonObject(reply.toByteArray())
                    ? new JSONObject(reply.toString("UTF-8")).optString("name", "") : "";
            return name.isEmpty() ? hash : name;
        } finally {
            connection.disconnect();
        }
    }

    public static void doDownloadImage(String address, DEImage image, DEConnectionProgressObserver observer) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        doGet(address, data, observer);
        // The whole body is held in memory before decoding; a body that is not an image throws
        // only after the download.
        image.setBitmapImage(decodeBitmap(data.toByteArray(), address));
    }

    /**
     * Downloads into a temporary file that is renamed to target only when complete, because callers
     * take an existing target as already downloaded.
     */
    public static void doDownloadFile(String address, File target, DEConnectionProgressObserver observer) throws Exception {
        File parent = target.getAbsoluteFile().getParentFile();
        // Creates missing parent folders first. If mkdirs returns false and the folder is still
        // absent, the call ends.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);
        // The partial file sits next to the target, so renameTo stays on the same file system.
        File partial = new File(parent, target.getName() + ".part");
        try {
            // The stream is closed before the rename, so every byte has been written by the time
            // the target appears.
            try (OutputStream output = new FileOutputStream(partial)) {
                doGet(address, output, observer);
            }
            // Whether renameTo replaces an existing file depends on the platform, so the old
            // target is deleted first.
            if (target.exists() && !target.delete())
                throw new IOException("Cannot replace " + target);
            if (!partial.renameTo(target))
                throw new IOException("Cannot write " + target);
        } finally {
            // After any failure, including a failed rename, the partial file is deleted; after a
            // successful rename it no longer exists.
            if (partial.exists())
                partial.delete();
        }
    }

    /**
     * Same request as DEVolleyQueue.doPost: {"class", "method", "parameters"} encrypted with
     * DECriptonico, headers Accept-Timezone, Request-Type and Cookie (stored JWT); returns the
     * decrypted reply.
     */
    private static byte[] doGatewayPost(String requestType, String appCookieName, String address, String className,
                                        String methodName, JSONObject params,
                                        DEConnectionProgressObserver observer) throws Exception {
        JSONObject parameters = params != null ? params : new JSONObject();
        Context context = applicationContext;
        // registerCode is added to the caller's params object itself, and only when a context is
        // known and the key is absent or empty.
        if (context != null && (!parameters.has("registerCode") || parameters.getString("registerCode").isEmpty()))
            parameters.put("registerCode", DEUserPreferences.getRegisterCode(context));

        JSONObject postBody = new JSONObject();
        postBody.put("class", className);
        postBody.put("method", methodName);
        postBody.put("parameters", parameters);
        // The JSON text is encrypted as UTF-8 bytes, so the body is sent only as ciphertext.
        byte[] body = DECriptonico.encryptByteArray(postBody.toString().getBytes(StandardCharsets.UTF_8));

        HttpURLConnection connection = openConnection(address, "POST");
        try {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept-Timezone", new DEDateTime().getTimezone());
            if (requestType != null)
                connection.setRequestProperty("Request-Type", requestType);
            // Read for each request, so a JWT taken from one reply is sent with the next post.
            String jwt = getStoredJWT();
            if (!jwt.isEmpty())
                connection.setRequestProperty("Cookie", jwt);
            writeBody(connection, body, observer);
            // A status outside 2xx throws before the cookies are read, so a failed post leaves the
            // JWT unchanged.
            checkResponseCode(connection);
            loadResponseCookie(connection, appCookieName);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            readBody(connection, reply, observer);
            // Decryption runs on the complete body after it has been read.
            return DECriptonico.decryptByteArray(reply.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private static void putExtra(JSONObject parameters, byte[] extra) throws Exception {
        int tagLength = VIDEO_THUMBNAIL_TAG.length();
        // The tag is compared as ISO-8859-1, one byte per character, so exactly the first 20 bytes
        // are checked and dropped when they match.
        boolean tagged = extra.length >= tagLength
                && new String(extra, 0, tagLength, StandardCharsets.ISO_8859_1).equals(VIDEO_THUMBNAIL_TAG);
        int offset = tagged ? tagLength : 0;
        // NO_WRAP keeps the base64 text on one line, without line breaks inside the JSON string.
        String encoded = Base64.encodeToString(extra, offset, extra.length - offset, Base64.NO_WRAP);
        JSONObject data = parameters.optJSONObject("data");
        (data != null ? data : parameters).put("thumbnail", encoded);
    }

    private static void doGet(String address, OutputStream output, DEConnectionProgressObserver observer) throws Exception {
        HttpURLConnection connection = openConnection(address, "GET");
        try {
            // The status is checked before reading, so an error body is never written to output.
            checkResponseCode(connection);
            readBody(connection, output, observer);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection openConnection(String address, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Caching is turned off so that each call reaches the server.
        connection.setUseCaches(false);
        return connection;
    }

    private static void checkResponseCode(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Only 2xx counts as success; the message names the code and the URL, as in "HTTP 404 from
        // " followed by the URL.
        if (code < 200 || code >= 300)
            throw new IOException("HTTP " + code + " from " + connection.getURL());
    }

    private static void writeBody(HttpURLConnection connection, byte[] body,
                                  DEConnectionProgressObserver observer) throws IOException {
        connection.setDoOutput(true);
        // Fixed-length streaming sets Content-Length to body.length and sends the body without the
        // connection buffering all of it.
        connection.setFixedLengthStreamingMode(body.length);
        int lastPercent = -1;
        try (OutputStream output = connection.getOutputStream()) {
            int offset = 0;
            while (offset < body.length) {
                int count = Math.min(BUFFER_SIZE, body.length - offset);
                output.write(body, offset, count);
                offset += count;
                // A 20000-byte body goes out in chunks of 8192, 8192 and 3616 bytes, reporting 40,
                // 81 and 100.
                lastPercent = reportProgress(observer, true, offset, body.length, lastPercent);
            }
        }
        // Forces a final 100. This matters for an empty body, where the loop never runs; it is
        // skipped when 100 was just sent.
        reportProgress(observer, true, 1, 1, lastPercent);
    }

    private static void readBody(HttpURLConnection connection, OutputStream output,
                                 DEConnectionProgressObserver observer) throws IOException {
        // getContentLength is -1 when the length is unknown; reportProgress then stays silent
        // until the final call after the loop, which gives 100.
        long total = connection.getContentLength();
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = connection.getInputStream()) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                done += count;
                lastPercent = reportProgress(observer, false, done, total, lastPercent);
            }
        }
        reportProgress(observer, false, 1, 1, lastPercent);
    }

    private static int reportProgress(DEConnectionProgressObserver observer, boolean upload, long done, long total,
                                      int lastPercent) {
        // With no observer or an unknown total, nothing is reported and lastPercent comes back
        // unchanged.
        if (observer == null || total <= 0)
            return lastPercent;
        // done * 100 is computed as a long. The cap keeps a body longer than its Content-Length at
        // 100.
        int percent = (int) Math.min(100, done * 100 / total);
        // Equal percentages are skipped, so many small chunks of a large transfer do not repeat
        // the same value.
        if (percent == lastPercent)
            return lastPercent;
        try {
            if (upload)
                observer.onUploadProgress(percent);
            else
                observer.onDownloadProgress(percent);
        } catch (RuntimeException e) {
            new DEBug("DEConnectionManager", "reportProgress", e).doReportBug();
        }
        return percent;
    }

    private static boolean isJsonObject(byte[] data) {
        for (byte b : data) {
            // Bytes are sign-extended, so values from 0x80 up are negative and not whitespace, and
            // they end the scan as not JSON. An empty or all-whitespace array is also not JSON.
            if (!Character.isWhitespace(b))
                return b == '{';
        }
        return false;
    }

    private static Bitmap decodeBitmap(byte[] data, String address) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // BitmapFactory returns null rather than throwing for data it cannot decode.
        if (bitmap == null)
            throw new IOException("No image in the reply from " + address);
        return bitmap;
    }

    private static String guessContentType(byte[] data) throws IOException {
        // Recognizes known formats from their leading bytes; ByteArrayInputStream supports mark,
        // which this call needs.
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        if (type != null)
            return type;
        // When bytes 4 to 7 read "ftyp", the data is labelled video/mp4; the length check makes
        // sure those bytes exist.
        if (data.length > 8 && new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp"))
            return "video/mp4";
        return "application/octet-stream";
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        return hex.toString();
    }
}
