/*
 * Lists the album media passed in the launching intent and opens each item. Images are shown in an
 * image viewer; videos are downloaded to a local file first. doInitControls builds the adapter
 * from the "albumFiles" JSON extra, leaving out cover page entries, and sets up the toolbar. Item
 * clicks are routed by mime type. While a video downloads, its album is flagged as downloading and
 * the adapter is refreshed, until the download's own callback clears the flag and opens the
 * viewer. The title survives activity recreation through the saved instance state.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEAlbumListAdapter;
import com.zalrato.parents.models.DEAlbum;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEAlbumListView extends AppCompatActivity implements AdapterView.OnItemClickListener,
  DEServiceCaller.ServiceCallback {

  /**
   * Shared by setup, the click handler and the service callbacks, which call notifyDataSetChanged
   * after changing album or image state so the rows redraw.
   */
  private DEAlbumListAdapter albumListAdapter;

  /**
   * Used in onItemClick to map a clicked position back to its DEAlbum.
   */
  private ListView listViewAlbum;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.view_album_list);
      // The file manager gets this context before doInitControls runs and before any download file
      // is created from a click.
      DEFileManager.setContext(this);
      doInitFragments();
      doInitControls();
      // Runs after doInitControls, so a saved title replaces the one taken from the intent extra.
      doLoadSavedInstance(savedInstanceState);
    } catch (Exception e) {
      // Any setup failure is reported and shown as a dialog instead of crashing, leaving the
      // screen with whatever was set up before the exception.
      new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
  }

  @Override
  protected void onResume() {
    try {
      doInitFragments();
    } catch (Exception e) {
      new DEBug(getClass().getSimpleName(), "onResume", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
    // Called outside the try, so the framework's required super call still happens when
    // doInitFragments throws.
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    try {
      // The framework state is written first, then the title is added to the same bundle.
      super.onSaveInstanceState(outState);

      doPostSavedInstance(outState);
    } catch (Exception e) {
      new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      if (item.getItemId() == android.R.id.home) {
        finish();
      }
    } catch (Exception e) {
      new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
    // Returns true for every item, so the event counts as handled even when it is not the home
    // button.
    return true;
  }

  private void openVideo(DEAlbum album) {
    // The file name comes from the album. When that file already exists it is shown directly, so a
    // video is only fetched the first time.
    File outputFile = DEFileManager.doCreateDownloadFile(this, album.getFileName(), "video/mp4");
    DEVideo video = new DEVideo();
    video.setAbsolutePath(outputFile.getAbsolutePath());
    if (outputFile.exists()) {
      video.showInVideoViewer(this, "com.zalrato.parents.desenvolver");
    } else {
      // The download reports to its own onServiceFinished, not to this activity's ServiceCallback
      // methods. That handler clears the downloading flag and opens the saved file.
      new DEServiceCallerFileGet(this, album.getMediaURL(), outputFile) {
        @Override
        public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputServiceJson) throws Exception {
          album.setDownloadingVideo(false);
          albumListAdapter.notifyDataSetChanged();
          video.showInVideoViewer(activity, "com.zalrato.parents.desenvolver");
        }

        @Override
        public JSONObject getInputServiceParameter() throws Exception {
          return null;
        }
      }.doExecute();
      // Flags the album as downloading and refreshes the list so the row can show that state while
      // the request runs.
      album.setDownloadingVideo(true);
      albumListAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    try {
      DEAlbum album = (DEAlbum) listViewAlbum.getItemAtPosition(position);
      // Any mime type containing "video", for example "video/mp4", takes the download route. Every
      // other type is opened through the album's image.
      if (album.getMimeType().contains("video")) {
        openVideo(album);
      } else {
        DEImage image = album.getImage();
        image.showInImageViewer(this, "com.zalrato.parents.desenvolver");
      }
    } catch (Exception e) {
      new DEBug(getClass().getSimpleName(), "onItemClick", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
  }

  @Override
  public void onServiceStart(DEServiceCaller serviceCaller) {

  }

  @Override
  public void onServiceFinish(DEServiceCaller serviceCaller) {
    try {
      DEServiceResponse response = null;
      // A null caller or a response that is not ok is ignored, with no refresh.
      if (serviceCaller != null) {
        response = serviceCaller.getServiceResponse();
      }
      if (response != null && response.isResponseOk()) {
        if (serviceCaller instanceof DEServiceCallerURLImageGet) {
          DEImage image = ((DEServiceCallerURLImageGet) serviceCaller).getImage();
          // The fetched image is saved before the list is redrawn, so rows can show it.
          image.saveImage();
          albumListAdapter.notifyDataSetChanged();
        }
      }
    } catch (Exception e) {
      new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }
  }

  @Override
  public void onServiceCancel(DEServiceCaller serviceCaller) {

  }

  //--------------------------------------------------------------------------
  // System Methods
  //--------------------------------------------------------------------------

  private void doInitFragments() throws Exception {
  }

  private void doInitControls() throws Exception {
    Intent intent = getIntent();
    String title = intent.getStringExtra("postTitle");
    setTitle(title);

    albumListAdapter = new DEAlbumListAdapter(this);
    listViewAlbum = findViewById(R.id.album_list);
    listViewAlbum.setAdapter(albumListAdapter);
    listViewAlbum.setOnItemClickListener(this);

    String albumFilesStr = intent.getStringExtra("albumFiles");
    // The extra must hold JSON array text. Otherwise this throws, and onCreate reports the error.
    JSONArray albumFiles = new JSONArray(albumFilesStr);
    for(int i = 0; i < albumFiles.length(); i++) {
      JSONObject albumFileJSON = albumFiles.getJSONObject(i);
      JSONSafe albumJSON = new JSONSafe(albumFileJSON);
      // Cover page entries are skipped, so only the remaining media appear in the list.
      if (!albumJSON.getBoolean("isCoverPageImage")) {
        DEAlbum album = new DEAlbum();
        album.setThumbnailURL(albumJSON.getString("thumbnailURL"));
        album.setMediaURL(albumJSON.getString("mediaURL"));
        album.setMimeType(albumJSON.getString("mimeType"));
        album.setCoverPageImage(false);
        albumListAdapter.addAlbumList(album);
      }
    }

    DETransparentNavigation.setTransparentNavigation(this);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

    //Change status bar color
    Window window = getWindow();
    window.setStatusBarColor(ContextCompat.getColor(this, R.color.timeline_header_background));

    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    // Pads the toolbar by the status bar inset and grows it to that inset plus 56dp. For example,
    // a 24px inset at density 2 gives 24 + 112 = 136px. The insets are returned unchanged.
    ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
      v.setPadding(0, insets.top, 0, 0);

      float height = insets.top;
      ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
      layoutParams.height = (int) (height + TypedValueCompat.dpToPx(56F, v.getContext().getResources().getDisplayMetrics()));
      v.setLayoutParams(layoutParams);
      return windowInsets;
    });
  }

  private void doPostSavedInstance(Bundle outState) throws Exception {
    // Stored under "title", the key that doLoadSavedInstance reads back.
    outState.putString("title", getTitle().toString());
  }

  private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
    if (savedInstanceState != null) {
      setTitle(savedInstanceState.getString("title"));
    }
  }

}
