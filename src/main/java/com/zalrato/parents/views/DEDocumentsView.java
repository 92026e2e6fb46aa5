/*
 * Lists documents in a screen with a toolbar, fetching them again through a DEDocumentsLoader on
 * every resume, and opens a tapped document according to its MIME type. openDocument records the
 * view, then opens plain text in DETextDocumentView, links in DEWebView, and other types from a
 * local download file. A file already on the device is shown at once; otherwise it is downloaded
 * first and shown when the download finishes. PDFs go to an external viewer through a FileProvider
 * content URI, and any other file is shown as an image.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEDocumentRecordView;
import com.zalrato.parents.controlers.DEDocumentsLoader;
import com.zalrato.parents.models.DEDocument;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DEDocumentsView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    /**
     * The content URI uses the package name as the FileProvider authority, so a provider must be
     * declared under that name for getUriForFile to succeed.
     */
    public static void openPDF(Context context, File pdfFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        try{
            uri = FileProvider.getUriForFile(context, context.getPackageName(), pdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces any flags on the intent with read permission for the receiving
            // viewer.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }catch(Exception ex){
            // If the content URI cannot be built, the error is reported; if it cannot be opened,
            // the same content URI is offered through a chooser.
            if(uri == null){
                new DEBug("DEDocumentsView", "openPDF", ex).doReportBug();
                return;
            }
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_pdf)));
        }
    }

    /**
     * Opens a document as the list does, for DEMainMenu's report card too.
     */
    public static void openDocument(final Activity activity, DEDocument document) {
        // The view is recorded first, for every type of document.
        new DEDocumentRecordView(activity, document).doExecute();
        final String mimeType = document.getMimeType();
        switch(mimeType){
            case "text/plain":
                openText(activity, document);
                break;
            // Links open inside the app, with the URL and the document title passed as extras.
            case "html/link":
                String url = document.getDocumentLink();
                Intent intent = new Intent();
                intent.setClass(activity, DEWebView.class);
                intent.putExtra("urlToOpen", url);
                intent.putExtra("urlTitle", document.getTitle());
                activity.startActivity(intent);
                break;
            default:
                String documentFileName = document.getFileName();
                String documentURL = document.getDocumentURL();
                // The local path comes from the file name and MIME type; a file already there is
                // treated as downloaded and is not fetched again.
                File file = DEFileManager.doCreateDownloadFile(activity, documentFileName, document.getMimeType());

                if(file.exists()){
                    // A contains check, so any MIME type containing "pdf" opens as a PDF; every
                    // other type is shown as an image at big resolution.
                    if(mimeType.contains("pdf")){
                        openPDF(activity, file);
                    }else {
                        DEImage image = new DEImage();
                        image.loadImageIfExists(file, DEImage.IMAGE_RESOLUTION_BIG);
                        image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
                    }
                    return;
                }

                // The toast appears before the download starts; the anonymous caller downloads
                // into the same file and opens it the same way once finished.
                Toast.makeText(activity, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
                new DEServiceCallerFileGet(activity, documentURL, file) {
                    @Override
                    public void onServiceFinished(DEServiceResponse response, JSONObject jsonResponse) throws Exception {
                        if(mimeType.contains("pdf")){
                            openPDF(activity, getDownloadedFile().getFile());
                        }else {
                            DEImage image = new DEImage();
                            image.loadImageIfExists(file, DEImage.IMAGE_RESOLUTION_BIG);
                            image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
                        }
                    }

                    @Override
                    public JSONObject getInputServiceParameter() throws Exception {
                        // The file request sends no input parameters.
                        return null;
                    }
                }.doExecute();
                break;
        }
    }

    private static void openText(Activity activity, DEDocument document){
        // The intent is built with the application context but started from the activity, carrying
        // the document text as an extra.
        Intent intent = new Intent(activity.getApplicationContext(), DETextDocumentView.class);
        intent.putExtra("textContent", document.getDocumentText());
        activity.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Up closes the screen with RESULT_CANCELED; every menu item is reported as
                // handled.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return(true);
    }


    /**
     * Replaced, not appended to, by each finished load; the adapter reads this field on every
     * call, so a new list shows after notifyDataSetChanged.
     */
    ArrayList<DEDocument> documents = new ArrayList<>();

    BaseAdapter documentsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Object getItem(int i) {
            return documents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            // Rows are inflated only when no recycled view is passed in.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                // Verifica se inflater é nulo
                if (inflater != null) {
                    view = inflater.inflate(R.layout.row_document, viewGroup, false);
                }
            }
            if (view != null) {
                DEDocument document = (DEDocument) getItem(i);
                DETextView title = view.findViewById(R.id.document_title);
                View highlight = view.findViewById(R.id.highlight);

                title.setText(document.getTitle());
                highlight.setVisibility(document.isRead() ? View.GONE : View.VISIBLE);
                // The row's tag holds its document, so the click listener opens whatever document
                // the row shows now, even after recycling.
                view.setTag(document);
            }
            // A listener is set on every call, reading the document from the tag rather than
            // capturing the position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDocument((Activity) view.getContext(), (DEDocument) view.getTag());
                }
            });

            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_documents);
        initList();

        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.timeline_header_background));
        setSupportActionBar(toolbar);
        if( this.getSupportActionBar()!= null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Pads the toolbar by the status bar inset and sets its height to that inset plus 56 dp in
        // pixels, e.g. an inset of 24 px at density 2 gives 24 + 112 = 136 px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);
            float actionBarHeight = 56;

            float statusBarHeight = insets.top;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(actionBarHeight, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);
            return windowInsets;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new loader runs on each resume, so the list, including read markers, is fetched again
        // after returning from a document.
        new DEDocumentsLoader(this).doExecute();
    }

    private void initList(){
        ListView documentList = findViewById(R.id.documents_list);
        documentList.setAdapter(documentsAdapter);
    }

    @Override
    public void onServiceFinish(DEServiceCaller dsc) {
        // Only document loader results change the list; any other caller is ignored.
        if (dsc instanceof DEDocumentsLoader) {
            DEDocumentsLoader documentsLoader = (DEDocumentsLoader) dsc;
            this.documents = documentsLoader.getDocuments();
            this.documentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancellation is not handled, so the list keeps its previous contents.
     */
    @Override
    public void onServiceCancel(DEServiceCaller dsc) {

    }

    /**
     * No progress indicator is shown while documents load.
     */
    @Override
    public void onServiceStart(DEServiceCaller dsc) {

    }
}
