/*
 * Shows an image button with a progress spinner that either fetches an image through a
 * DEImageLoader service call or takes a new picture with the device camera, and keeps that picture
 * across activity recreation. The host must call doInitComponent before doLoadImageService or any
 * tap, forward its onActivityResult to setOnActivityResult, and pass its Bundle to
 * doPostSavedInstance and doLoadSavedInstance. Loader callbacks, camera results and state restore
 * all end in setStatus, which keeps currentStatus and the visible widgets in step. When
 * captureFile is true the picture lives in a file whose path is kept in the image and the Bundle;
 * otherwise the bitmap bytes go into the Bundle.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.services.DEServiceCaller;

import java.io.File;
import java.util.HashMap;

public class DEImageComponent extends LinearLayout implements DEServiceCaller.ServiceCallback,
        View.OnClickListener {

    /**
     * Request code that setOnActivityResult matches to recognise the camera result, so it must
     * differ from other request codes the host activity forwards.
     */
    private static final int    REQUEST_IMAGE_CAPTURE   = 1011;
    private static final String DEFAULT_FILE_NAME       = "ZalraTo";

    /**
     * Four display states; setStatus maps each one to a button image and spinner visibility, and
     * onClick chooses its action from the current one.
     */
    private enum ImageStatus    { READY, LOADING, LOADED, ERROR }

    /**
     * Bundle keys written by doPostSavedInstance and read back by doLoadSavedInstance; both sides
     * must use the same key for restore to work.
     */
    private final String        TAG_IMAGE_STATUS        = "image.status";
    private final String        TAG_IMAGE_BYTE          = "image.byte";
    private final String        TAG_IMAGE_NAME          = "image.name";

    private Activity            activity;
    private DEImageLoader       imageLoader;
    private DEImage             image                   = new DEImage();
    /**
     * Query parameters handed to each new DEImageLoader; setParams replaces the whole map rather
     * than merging into it.
     */
    private HashMap<String, String> params              = new HashMap<String, String>();

    private ImageButton         imageButton;
    private ProgressBar         progressBar;

    /**
     * These boxed flags stay null until doInitComponent runs, so onClick, the service callbacks
     * and the save methods all depend on it being called first.
     */
    private Boolean             readOnly;
    private Boolean             captureFile;
    private ImageStatus         currentStatus;
    /**
     * Path of the file handed to the camera app, kept so setOnActivityResult can decode the
     * picture the camera wrote there.
     */
    private String              fileImageCameraPathTemp;

    private String              serviceClassName;
    private String              serviceMethodName;

    public DEImageComponent(Context context) {
        super(context);
    }

    public DEImageComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEImageComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            final Context context = getContext();
            if (context != null) {
                final LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    inflater.inflate(R.layout.view_image_component, this);
                    // Controls are looked up and put into READY only when the component is hosted
                    // in an Activity; in any other context imageButton and progressBar stay null.
                    if (context instanceof Activity) doInitControls();
                }
            }
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onFinishInflate", exception).doReportBug();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.imageButton) {
                // In ERROR a tap retries the service load even when readOnly is set; in every
                // other state it opens the camera unless a load is running or the component is
                // read-only.
                if (currentStatus == ImageStatus.ERROR) {
                    doLoadImageService();
                } else if (currentStatus != ImageStatus.LOADING && !readOnly) {
                    doImageRequest();
                }
            }
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onClick", exception).doReportBug();
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {
        try {
            setStatus(ImageStatus.LOADING);
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", exception).doReportBug();
        }

    }

    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {
        try {
            setStatus(ImageStatus.ERROR);
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", exception).doReportBug();
        }

    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        DELogger.infoBegin(this.getClass().getSimpleName(), "onServiceFinish");
        try {
            // The caller is cast back to DEImageLoader and stored, replacing the field with the
            // loader that just finished.
            imageLoader = (DEImageLoader) serviceCaller;
            if (imageLoader.getServiceResponse().isResponseOk()) {
                // A successful response without a bitmap means there is no image yet, so the
                // component returns to READY and its camera icon instead of showing an error.
                if (imageLoader.getImage().hasBitmap()) {
                    image = imageLoader.getImage();
                    if (captureFile) {
                        // The file is named after idMedia, e.g. idMedia 42 gives "42" and 0 gives
                        // "ZalraTo". The path is set before writing so doPostSavedInstance
                        // can save it.
                        File fileImageCamera = DEFileManager.doCreateFileImage(image.getIdMedia() > 0 ?
                                Long.toString(image.getIdMedia()) : DEFAULT_FILE_NAME);
                        image.setAbsolutePath(fileImageCamera.getAbsolutePath());
                        DEFileManager.doWriteImageFile(fileImageCamera, image);
                    }
                    setStatus(ImageStatus.LOADED);
                } else {
                    setStatus(ImageStatus.READY);
                }
            } else {
                setStatus(ImageStatus.ERROR);
            }
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", exception).doReportBug();
        }
    }

    /**
     * The single place that changes currentStatus; LOADED reads the bitmap from the image field,
     * so image must be assigned before LOADED is requested.
     */
    private void setStatus(ImageStatus status) throws Exception {
        currentStatus = status;
        switch (status) {
            case READY:
                imageButton.setVisibility(VISIBLE);
                imageButton.setImageResource(R.drawable.ic_action_camera);
                progressBar.setVisibility(INVISIBLE);
                break;
            case LOADING:
                imageButton.setVisibility(INVISIBLE);
                progressBar.setVisibility(VISIBLE);
                break;
            case LOADED:
                imageButton.setVisibility(VISIBLE);
                imageButton.setImageBitmap(image.getBitmapImage());
                progressBar.setVisibility(INVISIBLE);
                break;
            case ERROR:
                imageButton.setVisibility(VISIBLE);
                imageButton.setImageResource(R.drawable.ic_action_refresh_error);
                progressBar.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Needs the inflated layout to find both views; ending in READY guarantees currentStatus is
     * set once the component is initialised.
     */
    private void doInitControls() throws Exception {
        imageButton     = (ImageButton) findViewById(R.id.imageButton);
        imageButton.setOnClickListener(this);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        setStatus(ImageStatus.READY);
    }

    /*

    Métodos para a chamada de solicitação de Imagem
    (requisição da câmera) do componente.

    */

    private void doImageRequest() throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doImageRequest");
        // Without an activity from doInitComponent the request does nothing; on a device without a
        // camera the user only gets a short message.
        if (activity != null) {
            if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With captureFile the camera writes a full-size picture into a new file whose
                    // path is kept for the result; without EXTRA_OUTPUT the camera returns only a
                    // small bitmap in the "data" extra.
                    if (captureFile) {
                        File fileImageCamera = DEFileManager.doCreateFileImage();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileImageCamera));
                        fileImageCameraPathTemp = fileImageCamera.getAbsolutePath();
                    }
                    // When no app can handle the capture intent nothing is launched and the status
                    // stays as it was.
                    if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null)
                        activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } catch (Exception exception) {
                    new DEBug(this.getClass().getSimpleName(), "doImageRequest", exception).doReportBug();
                    setStatus(ImageStatus.ERROR);
                }
            } else {
                Toast.makeText(getContext(),
                        R.string.msg_err_device_no_camera, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setOnActivityResult(int requestCode, int resultCode, Intent data)
            throws Exception {
        // Other request codes and cancelled captures are ignored, leaving the current image and
        // status untouched.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                if (captureFile) {
                    // The saved file is decoded and rotated by the orientation read from that same
                    // file, so the picture appears upright.
                    image = new DEImage(DEFileManager.doApplyOrientation(DEFileManager.doDecodeBitmap(fileImageCameraPathTemp),
                                        DEFileManager.doResolveBitmapOrientation(fileImageCameraPathTemp)));
                    image.setAbsolutePath(fileImageCameraPathTemp);
                } else {
                    Bundle extras = data.getExtras();
                    // The small bitmap the camera returns in the "data" extra is used as the image
                    // in memory mode.
                    image = new DEImage((Bitmap) extras.get("data"));
                }
                setStatus(ImageStatus.LOADED);
            } catch (Exception exception) {
                new DEBug(this.getClass().getSimpleName(), "setOnActivityResult", exception).doReportBug();
                // Any decoding or reading failure switches to the error icon, whose tap then
                // retries the service load.
                setStatus(ImageStatus.ERROR);
            }
        }
    }

    /*

    Método que inicializa o componente e registra a referência do objeto que
    utilizará os dados da imagem.

    */

    public void doInitComponent(Activity activity, String serviceClassName, String serviceMethodName,
                                Boolean readOnly) throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doInitComponent");
        this.activity           = activity;
        this.serviceClassName   = serviceClassName;
        this.serviceMethodName  = serviceMethodName;
        this.readOnly           = readOnly;
        this.captureFile        = false;
    }

    /**
     * Same setup as the overload above, except the caller chooses captureFile instead of it being
     * forced to false.
     */
    public void doInitComponent(Activity activity, String serviceClassName, String serviceMethodName,
                                Boolean readOnly, Boolean captureFile) throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doInitComponent");
        this.activity           = activity;
        this.serviceClassName   = serviceClassName;
        this.serviceMethodName  = serviceMethodName;
        this.readOnly           = readOnly;
        this.captureFile        = captureFile;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /*

    Método que inicia a obtenção dos dados da imagem a partir do
    DEImageLoader, a partir do nome do serviço registrado.

    */

    public void doLoadImageService() throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doLoadImageService");
        // Without an activity from doInitComponent no loader is created and the call returns
        // quietly.
        if (activity == null) return;
        imageLoader = new DEImageLoader(this, activity,
                serviceClassName, serviceMethodName, params);
        // The new loader reports back through onServiceStart, onServiceCancel and onServiceFinish
        // on this component, which drive the status changes.
        imageLoader.doExecute();
    }

    public Boolean isLoading() throws Exception {
        // Reports false before the first load, because no loader exists yet.
        return imageLoader == null ? false : imageLoader.isExecuting();
    }

    /*

    Método que retorna o objeto imagem
    (DEImage), para uso externo

     */

    public DEImage getImage() { return image; }

    /*

    Os métodos abaixo salvam e restauram os dados em objetos
    Bundle (parâmetro de saveInstance)

    */

    public void doPostSavedInstance(Bundle outState) throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doPostSavedInstance");
        // The status is saved in every case; bitmap bytes are saved only for a loaded image in
        // memory mode, while file mode saves the path instead.
        outState.putSerializable(TAG_IMAGE_STATUS, currentStatus);
        if (currentStatus == ImageStatus.LOADED && !captureFile) {
            outState.putByteArray(TAG_IMAGE_BYTE, image.toByteArray());
        }
        if (captureFile) {
            outState.putString(TAG_IMAGE_NAME, image.getAbsolutePath());
        }
    }

    public void doLoadSavedInstance(Bundle savedState) throws Exception {
        DELogger.infoBegin(this.getClass().getSimpleName(), "doLoadSavedInstance");
        try {
            ImageStatus imageStatus = (ImageStatus)savedState.getSerializable(TAG_IMAGE_STATUS);
            // In file mode the path is restored first, because decoding the bitmap below reads
            // from it.
            if (captureFile) {
                image.setAbsolutePath(savedState.getString(TAG_IMAGE_NAME));
            }
            if (imageStatus == ImageStatus.LOADED) {
                if (captureFile) {
                    image.setBitmapImage(DEFileManager.doApplyOrientation(DEFileManager.doDecodeBitmap(image.getAbsolutePath()),
                            DEFileManager.doResolveBitmapOrientation(image.getAbsolutePath())));
                } else {
                    image = new DEImage(savedState.getByteArray(TAG_IMAGE_BYTE));
                }
            }
            // The restored status is applied as is, so a saved LOADED shows the bitmap rebuilt
            // above.
            setStatus(imageStatus);
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "setSavedInstance", exception).doReportBug();
            setStatus(ImageStatus.ERROR);
        }
    }
}
