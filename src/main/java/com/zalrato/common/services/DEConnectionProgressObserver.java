package com.zalrato.common.services;

/**
 * Receives transfer progress from DEConnectionManager, as a percentage from 0 to 100. Calls may
 * come from a background thread.
 */
public interface DEConnectionProgressObserver {

    void onUploadProgress(int percent);

    void onDownloadProgress(int percent);
}
