/*
 * Shows an image button with a progress spinner that only displays DEImage state and reports taps
 * to an ImageCallback; the owner does the loading and pushes results in through setImage. setImage
 * maps the image's service status to one of four display states, and setStatus applies that state
 * to the button and spinner and records it so onClick knows which request to raise. The hasCamera
 * and displayOriginal flags decide the placeholder icon, whether the button is clickable and which
 * callback a tap sends. An optional tint colours only the placeholder icons.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;

public class DEImageComponentNEW extends LinearLayout implements View.OnClickListener {

    private enum ImageStatus    { READY, LOADING, LOADED, ERROR }

    private ImageButton         imageButton;
    private ProgressBar         progressBar;

    private Boolean             hasCamera;
    private Boolean             displayOriginal;
    private ImageStatus         currentStatus;
    private ImageCallback       imageCallbak;
    /**
     * The value 99999 means that no tint is set; any other value colours the placeholder icons
     * through SRC_IN.
     */
    private int                 tintColor = 99999;
    private Boolean             isImageOval;


    /**
     * Requests raised by taps: take a new picture, show the original image, or retry after an
     * error.
     */
    public interface ImageCallback {
        public void onImageRequestNew();
        public void onImageRequestOriginal();
        public void onImageRequestReload();
    }

    public DEImageComponentNEW(Context context) {
        super(context);
        this.hasCamera = false;
        this.displayOriginal = false;
        this.isImageOval =true;
    }

    public DEImageComponentNEW(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.hasCamera = false;
        this.displayOriginal = false;
        this.isImageOval =true;
    }

    public DEImageComponentNEW(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.hasCamera = false;
        this.displayOriginal = false;
        this.isImageOval =true;
    }

    public void setTintColor(int newColor) {
        tintColor = newColor;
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
                    inflater.inflate(R.layout.view_image_component_new, this);
                    if (context instanceof Activity) doInitControls();
                }
            }
        } catch (Exception exception) {
            new DEBug(this.getClass().getSimpleName(), "onFinishInflate", exception).doReportBug();
        }
    }

    @Override
    public void onClick(View view) {
        // A disabled button ignores taps; setEnabled below passes the enabled state down to the
        // button.
        if(view.isEnabled()) {
            try {
                // With no callback registered taps do nothing, and LOADING has no case, so taps
                // during a load are ignored.
                if (imageCallbak != null && view.getId() == R.id.image) {
                    switch (currentStatus) {
                        case READY:
                            if (this.hasCamera) {
                                imageCallbak.onImageRequestNew();
                            }
                            break;
                        case LOADED:
                            // With a camera, a tap on a loaded image asks for a new picture;
                            // without one it asks for the original only when displayOriginal is
                            // set.
                            if (this.hasCamera) {
                                imageCallbak.onImageRequestNew();
                            } else {
                                if (displayOriginal) imageCallbak.onImageRequestOriginal();
                            }
                            break;
                        case ERROR:
                            imageCallbak.onImageRequestReload();
                            break;
                    }
                }
            } catch (Exception exception) {
                new DEBug(this.getClass().getSimpleName(), "onClick", exception).doReportBug();
            }
        }
    }

    /**
     * Public way to reset the display to READY; any failure is only printed, not reported.
     */
    public void setReady() {
        try {
            setStatus(ImageStatus.READY, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setStatus(ImageStatus status, DEImage image) throws Exception {
        currentStatus = status;
        // The filter is cleared first so a tint applied to a placeholder never colours a loaded
        // bitmap.
        imageButton.clearColorFilter();
        switch (status) {

            case READY:
                imageButton.setVisibility(VISIBLE);
                // Without a camera the READY state shows a person placeholder and is not
                // clickable, since a tap would have nothing to request.
                imageButton.setImageResource(this.hasCamera ? R.drawable.ic_action_camera : R.drawable.img_person_none);
                imageButton.setClickable(this.hasCamera);
                progressBar.setVisibility(GONE);

                if(tintColor != 99999)
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;

            case LOADING:
                imageButton.setVisibility(INVISIBLE);
                imageButton.setClickable(false);
                progressBar.setVisibility(VISIBLE);
                break;

            case LOADED:
                imageButton.setVisibility(VISIBLE);
                // The image argument is needed here, and setImage passes it only for COMPLETED,
                // which is the only case that asks for LOADED.
                if(image.hasBitmap()) {
                    if(isImageOval) {
                        imageButton.setImageBitmap(image.getRoundedShapeBitmapImage());
                    } else {
                        imageButton.setImageBitmap(image.getBitmapImage());
                    }

                }
                else {
                    imageButton.setImageResource(this.hasCamera ? R.drawable.ic_action_camera : R.drawable.img_person_none);
                    if(tintColor != 99999)
                        imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                // A loaded image is clickable only when a tap can raise a request, either a new
                // picture or the original.
                imageButton.setClickable(this.hasCamera || this.displayOriginal);
                progressBar.setVisibility(GONE);
                break;

            case ERROR:
                imageButton.setVisibility(VISIBLE);
                imageButton.setImageResource(R.drawable.ic_action_refresh_error);
                // ERROR is always clickable so that onClick can ask for a reload.
                imageButton.setClickable(true);
                progressBar.setVisibility(GONE);
                break;

        }
    }

    private void doInitControls() throws Exception {
        imageButton     = (ImageButton) findViewById(R.id.image);
        imageButton.setOnClickListener(this);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        setStatus(ImageStatus.READY, null);
    }

    /*

    Método para atualizar a Imagem a ser utilizada
    no componente.

    */

    public void setImage(DEImage image) throws Exception {

        // Both UNKNOWN and EXCECUTING show the spinner, ERROR shows the retry icon, COMPLETED
        // shows the image, and any other status falls back to READY.
        switch(image.getServiceStatus()) {

            case UNKNOWN:
                setStatus(ImageStatus.LOADING, null);
                break;

            case ERROR:
                setStatus(ImageStatus.ERROR, null);
                break;

            case EXCECUTING:
                setStatus(ImageStatus.LOADING, null);
                break;

            case COMPLETED:
                setStatus(ImageStatus.LOADED, image);
                break;

            default:
                setStatus(ImageStatus.READY, null);
                break;

        }
    }

    /**
     * Changing the camera flag resets the display to READY, replacing any image already shown.
     */
    public final void setHasCamera(Boolean hasCamera) throws Exception {
        this.hasCamera = hasCamera;
        setStatus(ImageStatus.READY, null);
    }

    /**
     * This flag is read on each tap and when LOADED is applied, so a shown image becomes clickable
     * only after the next setImage.
     */
    public final void setDisplayOriginal(Boolean displayOriginal) {
        this.displayOriginal = displayOriginal;
    }

    public final void setImageCallbak(ImageCallback imageCallbak) {
        this.imageCallbak = imageCallbak;
    }

    /**
     * This flag is read only when LOADED is applied, so it must be set before setImage to take
     * effect.
     */
    public final void setImageOval(Boolean isImageOval) {
        this.isImageOval = isImageOval;
    }

    /**
     * Override do metodo original para que ao invocar setEnable() no componente, também
     * seja feito a chamada no ImageButton contido no layout interno.
     */

    @Override
    public void setEnabled(boolean enabled) {
        // Relies on doInitControls having found the button, which happens only when the component
        // is inflated inside an Activity.
        imageButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
