/*
 * Carries a code and a message. They come either from a gateway JSON object, or from a code whose
 * message is looked up in MESSAGES. save writes both fields back under the same keys, so the JSON
 * constructor can rebuild the error. Neither field is ever null: missing values become empty
 * strings, and getMappedErrorMessage uses that emptiness to choose its fallback.
 */
package com.zalrato.common.error;

import android.content.Context;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Error of a service call, either reported by the gateway as {"code", "message"} or made by the
 * app with an "Internal.*" code. Known codes have a localized message in common_errors.xml.
 */
public class DEServiceError {

    private static final String INTERNAL_PREFIX = "Internal.";

    /**
     * Maps a code to its string resource. Codes absent here make isErrorMapped false and fall back
     * to the gateway message or the generic text.
     */
    private static final Map<String, Integer> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("Internal.Error.Unexpected", R.string.error_internal_unexpected);
        MESSAGES.put("Internal.Error.NoInternet", R.string.error_internal_no_internet);
        MESSAGES.put("ER05", R.string.error_ER05);
        MESSAGES.put("ER401", R.string.error_ER401);
        MESSAGES.put("ER80", R.string.error_ER80);
        MESSAGES.put("ER33", R.string.error_ER33);
        MESSAGES.put("ER55", R.string.error_ER55);
        MESSAGES.put("ER57", R.string.error_ER57);
        MESSAGES.put("ER56", R.string.error_ER56);
        MESSAGES.put("ER61", R.string.error_ER61);
        MESSAGES.put("ER0006", R.string.error_ER0006);
    }

    private final String code;
    private final String message;

    public DEServiceError(Context context, String code) {
        this.code = code != null ? code : "";
        // Without a context no lookup is possible, so the message stays empty and
        // getMappedErrorMessage resolves it later with its own context.
        this.message = context != null ? mappedMessage(context, this.code) : "";
    }

    public DEServiceError(JSONObject jsonObject) {
        this.code = readString(jsonObject, "code");
        this.message = readString(jsonObject, "message");
    }

    private static String readString(JSONObject jsonObject, String key) {
        // A missing key and an explicit JSON null both give an empty string.
        if (jsonObject == null || jsonObject.isNull(key))
            return "";
        return jsonObject.optString(key, "");
    }

    private static String mappedMessage(Context context, String code) {
        // A failed resource lookup, such as a missing string resource, is reported and yields an
        // empty string like an unmapped code.
        try {
            Integer resource = MESSAGES.get(code);
            if (resource != null)
                return context.getString(resource);
        } catch (Exception e) {
            new DEBug("DEServiceError", "mappedMessage", e).doReportBug();
        }
        return "";
    }

    public JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;
    }

    public String getCode() {
        return code;
    }

    public boolean isInternalError() {
        // True for codes the app creates, such as Internal.Error.NoInternet. Gateway codes such as
        // ER05 give false.
        return code.startsWith(INTERNAL_PREFIX);
    }

    public boolean isErrorMapped() {
        return MESSAGES.containsKey(code);
    }

    /**
     * The localized text for the code, else the gateway's message, else a generic text.
     */
    public String getMappedErrorMessage(Context context) {
        // A mapped code wins even over the gateway's own text. For example, ER05 with message X
        // shows the localized ER05 text, while an unmapped ER99 with message X shows X.
        String mapped = mappedMessage(context, code);
        if (!mapped.isEmpty())
            return mapped;
        if (!message.isEmpty())
            return message;
        try {
            return context.getString(R.string.error_generic);
        } catch (Exception e) {
            new DEBug("DEServiceError", "getMappedErrorMessage", e).doReportBug();
            // Last resort when even the generic text cannot be loaded: the raw code is shown.
            return code;
        }
    }
}
