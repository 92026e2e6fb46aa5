/*
 * Holds one file queued for upload, given either as a content Uri or as a File with its mime type,
 * plus the transfer's addresses and progress. The transport gets the observer from
 * getProgressObserver and reports upload percentages to it. Each report stores the value and then
 * calls the optional ProgressObserver, which reads the value back through getUploadProgress.
 * Calling setProgressObserver replaces that inner observer, so the owner callback stops firing.
 */
package com.zalrato.common.file;

import android.net.Uri;

import com.zalrato.common.services.DEConnectionProgressObserver;

import java.io.File;

public class DEUploadFile {

	/**
	 * Only one of uri or file is set, depending on which constructor was used; the other stays
	 * null.
	 */
	private Uri uri = null;
	private File file = null;
	private String mimeType;
	private boolean uploadCompleted;

	public DEUploadFile(Uri uri, String mimeType) {
		this.uri = uri;
		this.mimeType = mimeType;
		this.uploadCompleted = false;
	}

	public DEUploadFile(File file, String mimeType) {
		this.file = file;
		this.mimeType = mimeType;
		this.uploadCompleted = false;
	}

	private String filePath;
	private String downloadAddress;
	private String uploadAddress;
	private int uploadProgress;

	/**
	 * Optional owner callback fired on each upload report; while it is null, reports are only
	 * stored.
	 */
	private ProgressObserver ownerProgress;
	public void setUploadObserver(ProgressObserver ownerProgress) {
		this.ownerProgress = ownerProgress;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setUploadAddress(String uploadAddress) {
		this.uploadAddress = uploadAddress;
	}

	/**
	 * Replaces the default observer below, so reports sent to pm no longer update uploadProgress
	 * or reach ownerProgress.
	 */
	public void setProgressObserver(DEConnectionProgressObserver pm) {
		this.progressObserver = pm;
	}

	public boolean isUploadCompleted() {
		return uploadCompleted;
	}

	/**
	 * Flag informando que o upload foi concluído
	 * Esse arquivo é removido da lista de mídias
	 * @param uploadCompleted
	 */
	public void setUploadCompleted(boolean uploadCompleted) {
		this.uploadCompleted = uploadCompleted;
	}

	/**
	 * Default observer handed to the transport through getProgressObserver; download reports are
	 * ignored.
	 */
	private DEConnectionProgressObserver progressObserver = new DEConnectionProgressObserver() {

		@Override
		public void onUploadProgress(int progressValue) {
			// Stored before notifying, because onProgress takes no argument and reads the new
			// value through getUploadProgress.
			uploadProgress = progressValue;
			if (ownerProgress != null)
				ownerProgress.onProgress();
		}

		@Override
		public void onDownloadProgress(int progressValue) {

		}

	};

	public int getUploadProgress() {
		return uploadProgress;
	}

	public DEConnectionProgressObserver getProgressObserver() {
		return progressObserver;
	}

	public String getUploadAddress() {
		return uploadAddress;
	}

	public String getMimeType() {
		return mimeType;
	}

	public File getFile() {
		return file;
	}

	public Uri getUri() {
		return uri;
	}

	public abstract static class ProgressObserver {
		public abstract void onProgress();
	}

}
