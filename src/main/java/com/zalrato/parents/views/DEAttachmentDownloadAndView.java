/*
 * Opens a media attachment, reusing a local copy when one exists and downloading it otherwise.
 * doExecute chooses the path by mime type. Images go through a DEImage keyed by prefix and media
 * id, either loaded from storage or fetched by a URL image service. Other types are saved to a
 * download file and opened through a chooser intent with a FileProvider URI. Both downloads report
 * back to this object, and it calls the optional Listener's onFinishDownload after every outcome,
 * matching the earlier onStartDownload.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;

import java.io.File;

import org.json.JSONObject;

public class DEAttachmentDownloadAndView implements DEServiceCaller.ServiceCallback {

  private final String mimeType;

  private final String mediaURL;

  private final int idMedia;

  private final String imagePrefix;

  /**
   * One image per instance. doExecute fills it, and onServiceFinish saves and shows it after a
   * download.
   */
  private final DEImage image;

  Activity activity;

  /**
   * Callback listener that will receive when the image action start and when ends.
   */
  Listener listener;

  /**
   * Set this before doExecute, because onStartDownload is only fired from there.
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public DEAttachmentDownloadAndView(Activity activity, String mimeType, String mediaURL, int idMedia, String prefix) {
    this.mimeType = mimeType;
    this.mediaURL = mediaURL;
    this.imagePrefix = prefix;
    this.activity = activity;
    this.idMedia = idMedia;
    image = new DEImage();
  }

  /**
   * Method that start process for getting the image or file.
   *
   */
  public void doExecute() {
    // Any mime type containing "image" takes the image path; all others are treated as plain
    // files.
    if (mimeType.contains("image")) {
      image.setPrefix(imagePrefix);
      image.setIdMedia(idMedia);
      if (image.existsImage()) {
        image.loadFromSD(DEImage.IMAGE_RESOLUTION_BIG);
        image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
      } else {
        DEServiceCallerURLImageGet urlImageGet = new DEServiceCallerURLImageGet(activity, image, mediaURL);
        urlImageGet.setServiceCallback(this);
        urlImageGet.setTag(this);
        // The image is marked as executing before the request starts.
        image.setServiceStatus(DEServiceStatus.EXCECUTING);
        urlImageGet.doExecute();
        if (listener != null) {
          listener.onStartDownload();
        }
      }
    } else {
      //Other file types. Download, store and open it
      int dotIndex = mediaURL.lastIndexOf('.');
      String extension = dotIndex > mediaURL.lastIndexOf('/') ? mediaURL.substring(dotIndex) : "";
      // With prefix "P" and id 7, the result is "PDownload7.pdf". The same attachment always maps
      // to the same file, so the exists check can reuse it.
      String fileName = imagePrefix + "Download" + idMedia + extension;
      File internalFile = DEFileManager.doCreateDownloadFile(activity, fileName, mimeType);
      if (internalFile.exists()) {
        viewFile(internalFile);
      } else {
        // The result is handled through this class's onServiceFinish, set as the callback below,
        // so the anonymous onServiceFinished is left empty.
        DEServiceCallerFileGet fileGet = new DEServiceCallerFileGet(activity, mediaURL, internalFile) {

          @Override
          public JSONObject getInputServiceParameter() throws Exception {
            return null;
          }

          @Override
          public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputServiceJson) throws Exception {

          }

        };
        fileGet.setServiceCallback(this);
        fileGet.doExecute();
        if (listener != null) {
          listener.onStartDownload();
        }
      }
    }
  }

  /**
   * Open file on any compatible viewer for the file mime type.
   * @param outputFile File in memory that will be opened in a viewer.
   */
  public void viewFile(File outputFile) {
    try {
      // The authority is the package name, so the FileProvider must be declared with it. Errors
      // here are only printed.
      Uri path = FileProvider.getUriForFile(activity, activity.getPackageName(), outputFile);
      Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
      downloadIntent.setDataAndType(path, mimeType);
      // Lets the chosen viewer read the file through the content URI.
      downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(downloadIntent, activity.getResources().getString(R.string.open_file)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onServiceStart(DEServiceCaller serviceCaller) {

  }

  @Override
  public void onServiceFinish(DEServiceCaller serviceCaller) {
    DEServiceResponse response = serviceCaller.getServiceResponse();
    // onFinishDownload is called for a successful response and also for a failed download, so
    // every onStartDownload gets a matching call.
    if (response.isResponseOk()) {
      //Download succeeded
      if (serviceCaller instanceof DEServiceCallerURLImageGet) {
        if (listener != null) {
          listener.onFinishDownload();
        }
        image.saveImage();
        image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
      } else if (serviceCaller instanceof DEServiceCallerFileGet) {
        if (listener != null) {
          listener.onFinishDownload();
        }
        // Opens the file the service stored.
        viewFile(((DEServiceCallerFileGet) serviceCaller).getDownloadedFile().getFile());
      }
    } else if (listener != null) {
      listener.onFinishDownload();
    }
  }

  @Override
  public void onServiceCancel(DEServiceCaller serviceCaller) {
    // A cancelled download also gets its onFinishDownload, so a listener waiting since
    // onStartDownload is always released.
    if (listener != null) {
      listener.onFinishDownload();
    }
  }

  /**
   * Subclasses must implement both callbacks.
   */
  public static abstract class Listener {

    /**
     *  Called when start to download the file or image
     */
    public abstract void onStartDownload();

    /**
     * Called when finish to download the file or image.
     */
    public abstract void onFinishDownload();

  }

}
