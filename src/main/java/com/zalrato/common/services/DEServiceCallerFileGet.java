/*
 * A service caller whose work is a file download: doPostMessage hands the fixed URL, the target
 * file and the inherited progressObserver to DEConnectionManager.doDownloadFile. Afterwards
 * getDownloadedFile wraps the same target file.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEUploadFile;

import java.io.File;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Downloads a URL into a file. Like DEServiceCallerURLImageGet, class and method names are empty
 * and the URL is not rotated on retry.
 */
public abstract class DEServiceCallerFileGet extends DEServiceCaller {

    private final String URLAddress;
    private final File target;

    public DEServiceCallerFileGet(Activity activity, String URLAddress, File target) {
        super(activity, "", "");

        this.URLAddress = URLAddress;
        this.target = target;
        multipleThreadsEnabled = true;
        isCustomPost = true;
    }

    @Override
    protected String getServiceAddress() {
        return URLAddress;
    }

    public DEUploadFile getDownloadedFile() {
        // The content type is guessed from the file name's extension and is null when the
        // extension is unknown.
        return new DEUploadFile(target, URLConnection.guessContentTypeFromName(target.getName()));
    }

    @Override
    protected JSONObject doPostMessage() throws Exception {
        DEConnectionManager.doDownloadFile(getServiceAddress(), target, progressObserver);
        // Reached only when the download did not throw; there is no JSON reply, hence the null
        // return.
        serviceResponse = new DEServiceResponse(true);
        return null;
    }
}
