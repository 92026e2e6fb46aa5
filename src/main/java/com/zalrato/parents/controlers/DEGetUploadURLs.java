/*
 * Asks the upload service for upload targets, one per file, sending each file's MIME type in list
 * order. On success it writes each returned download URL, file path and upload URL back into the
 * DEUploadFile at the same position. The same list the caller passed in is changed in place and is
 * also returned by getFileUploads.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEGetUploadURLs  extends DEServiceCaller {

    /**
     * The caller's own list, not a copy. Its order fixes which returned URL goes to which file.
     */
    ArrayList<DEUploadFile> fileUploads;


    public DEGetUploadURLs(DEServiceCaller.ServiceCallback callback, Activity activity, ArrayList<DEUploadFile> fileUploads) {
        super(activity, "uploadService", "getUploadURLs");
        // The callback is stored in the inherited field after the base constructor runs.
        this.callback = callback;
        this.fileUploads = fileUploads;
    }

    /**
     * Builds one array entry per file in list order, e.g. a JPEG then a PDF gives [jpeg type, pdf
     * type].
     */
    private JSONArray getMimeTypes(){
        JSONArray arr = new JSONArray();
        for(DEUploadFile fUpload: fileUploads){
            arr.put(fUpload.getMimeType());
        }
        return arr;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/uploadService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject request = new JSONObject();
        // Credentials are read straight from user preferences rather than from getRegisterCode.
        request.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        request.put("password", DEUserPreferences.getPassword(activity));
        request.put("uploadMimeTypes", getMimeTypes());

        return request;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
        if (serviceResponse.isResponseOk()){
            JSONObject data = jsonResult.getJSONObject("data");
            JSONArray uploadUrls = data.getJSONArray("uploadURLs");
            // only fill in the addresses when the local and remote file counts match
            if(uploadUrls.length() == fileUploads.size()){
                // Pairs by index: the i-th URL object fills the i-th file. With files [photo,
                // document], uploadURLs[1] goes to the document.
                for(int i = 0; i < fileUploads.size(); i++){
                    DEUploadFile cf = fileUploads.get(i);
                    JSONSafe js = new JSONSafe(uploadUrls.getJSONObject(i));
                    // All three values come through JSONSafe, so each entry is read the same way
                    // regardless of which keys are present.
                    cf.setDownloadAddress(js.getString("downloadUrl"));
                    cf.setFilePath(js.getString("filePath"));
                    cf.setUploadAddress(js.getString("uploadUrl"));
                }
            }
        }
    }

    public ArrayList<DEUploadFile> getFileUploads() {
        return fileUploads;
    }

}
