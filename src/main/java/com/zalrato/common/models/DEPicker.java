package com.zalrato.common.models;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrato.common.R;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds all the data form the Picker/Pessoa Autorizada object (and it's table).
 */
public class DEPicker {
    /**
     * The name of the picker
     */
    private String name = "";
    /**
     * The document number (RG or CPF)
     */
    private String document = "";
    /**
     * The observation about the person
     */
    private String observation = "";
    /**
     * The URL of the image
     */
    private String mediaURL = "";
    /**
     * Flag that shows it this data have been changed or not (by the user)
     */
    private boolean hasChanged = false;
    /**
     * Kinship with the student (Metadata Table)
     */
    private int kinshipType = 0;
    /**
     * Primary Key
     */
    private long idPicker = 0;
    /**
     * The ID on the MediaContent table
     */
    private int idMediaContent = 0;
    /**
     * Is it this record active
     */
    private int isActive = 1;
    /**
     * Object that holds the image
     */
    private DEImage image = new DEImage();
    /**
     * Hold the ImageUpload data when uploading a new image.
     */
    private JSONObject imageUpload = new JSONObject();

    /**
     * Hold the KinshipTypes options
     */
    private ArrayList<DEKinshipTypes> kinshipTypes = new ArrayList<>();

    /**
     * Empty constructor
     */
    public DEPicker() {
    }

    /**
     * Constructor that receives all data
     * @param name
     * @param document
     * @param observation
     * @param mediaURL
     * @param hasChanged
     * @param kinshipType
     * @param idPicker
     * @param idMediaContent
     * @param isActive
     * @param image
     * @param imageUpload
     * @param kinshipTypes
     */
    public DEPicker(String name, String document, String observation, String mediaURL, boolean hasChanged, int kinshipType, int idPicker, int idMediaContent, int isActive, DEImage image, JSONObject imageUpload, ArrayList<DEKinshipTypes> kinshipTypes) {
        this.name = name;
        this.document = document;
        this.observation = observation;
        this.mediaURL = mediaURL;
        this.hasChanged = hasChanged;
        this.kinshipType = kinshipType;
        this.idPicker = idPicker;
        this.idMediaContent = idMediaContent;
        this.isActive = isActive;
        this.image = image;
        this.imageUpload = imageUpload;
        this.kinshipTypes = kinshipTypes;
    }

    /**
     * Copy constructor
     * @param prev
     */
    public DEPicker(DEPicker prev) {
        this.name = prev.name;
        this.document = prev.document;
        this.observation = prev.observation;
        this.mediaURL = prev.mediaURL;
        this.hasChanged = prev.hasChanged;
        this.kinshipType = prev.kinshipType;
        this.idPicker = prev.idPicker;
        this.idMediaContent = prev.idMediaContent;
        this.isActive = prev.isActive;
        this.image = prev.image;
        this.imageUpload = prev.imageUpload;
        this.kinshipTypes = prev.kinshipTypes;
    }

    /*
     //////////////////////////////////////////////////////////////////////////////////////
                                       GETTERS AND SETTERS
     //////////////////////////////////////////////////////////////////////////////////////
    */
    public long getIdPicker() {
        return idPicker;
    }

    public void setIdPicker(long idPicker) {
        this.idPicker = idPicker;
    }

    public int getKinshipType() {
        return kinshipType;
    }

    public void setKinshipType(int kinshipType) {
        if (kinshipType == 0) {
            this.kinshipType = kinshipTypes.get(0).getIdKinshipType();
        } else {
            this.kinshipType = kinshipType;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public int getIdMediaContent() {
        return idMediaContent;
    }

    public void setIdMediaContent(int idMediaContent) {
        this.idMediaContent = idMediaContent;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public boolean isHasChanged() {
        return hasChanged;
    }

    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    public JSONObject getImageUpload() {
        return imageUpload;
    }

    public void setImageUpload(JSONObject imageUpload) {
        this.imageUpload = imageUpload;
    }

    public ArrayList<DEKinshipTypes> getKinshipTypes() {
        return kinshipTypes;
    }

    public void setKinshipTypes(ArrayList<DEKinshipTypes> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }

    /*
     //////////////////////////////////////////////////////////////////////////////////////
                                           PUBLIC METHODS
     //////////////////////////////////////////////////////////////////////////////////////
    */

    /**
     * Load the high-resolution image or the current image to display on a ImageView for V2 image views
     * @param activity
     * @param imageView
     * @param shapeMode
     */
    public void putHighResInImageViewV2(final Activity activity, final ImageView imageView, final int shapeMode) {
        if(imageUpload.has("fileUri")) {
            try {
                imageView.setImageURI(Uri.parse(imageUpload.getString("fileUri")));
            } catch (JSONException jex){
                Toast.makeText(activity, Resources.getSystem().getText(R.string.msg_err_unknown), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.mediaURL.isEmpty()){
            //Check if there's a thumbnail saved
            this.image.thumbnailFromSD();
            if(!this.image.hasBitmap()) {
                //If there's no thumbnail on the SD card, then get it from the server
                DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(activity, this.image, mediaURL);
                //Set as executing to avoid doing it multiple times.
                this.image.setServiceStatus(DEServiceStatus.EXCECUTING);

                //setTag is used to set a dummy object to identify this service when caller
                service.setTag(this);
                service.doExecute();
            }
        }
        if(!this.image.hasBitmap()) {
            //Use the default image. It's stored on the common module
            this.image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_person_none));
            //Set the status to avoid doing this again.
            if(this.image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                this.image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        //Shape mode 2 shows the image unrounded
        if(shapeMode == 2) {
            imageView.setImageBitmap(this.image.getBitmapImage());
        } else {
            imageView.setImageBitmap(this.image.getRoundedShapeBitmapImage());
        }
    }

    /**
     * Load the high-resolution image or the current image to display on a ImageView
     * @param imageView
     */
    public void putHighResInImageView(ImageView imageView) {
        Activity context = (Activity)imageView.getContext();
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.mediaURL.isEmpty()){
            //Check if there's a thumbnail saved
            this.image.thumbnailFromSD();
            if(!this.image.hasBitmap()) {
                //If there's no thumbnail on the SD card, then get it from the server
                DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(context, this.image, mediaURL);
                //Set as executing to avoid doing it multiple times.
                this.image.setServiceStatus(DEServiceStatus.EXCECUTING);

                //setTag is used to set a dummy object to identify this service when caller
                service.setTag(this);
                service.doExecute();
            }
        }
        if(!this.image.hasBitmap()) {
            //Use the default image. It's stored on the common module
            this.image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_person_none));
            //Set the status to avoid doing this again.
            if(this.image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                this.image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        imageView.setImageBitmap(this.image.getRoundedShapeBitmapImage());
    }

    /**
     * Return the instance of this object as a String
     * @return
     */
    @Override
    public String toString() {
        return "DEPicker{" +
                "name='" + name + '\'' +
                ", document='" + document + '\'' +
                ", observation='" + observation + '\'' +
                ", mediaURL='" + mediaURL + '\'' +
                ", hasChanged=" + hasChanged +
                ", kinshipType=" + kinshipType +
                ", idPicker=" + idPicker +
                ", idMediaContent=" + idMediaContent +
                ", isActive=" + isActive +
                ", image=" + image +
                ", imageUpload=" + imageUpload +
                ", kinshipTypes=" + kinshipTypes +
                '}';
    }

    /**
     * Subclass that holds the kinship types available
     */
    public static class DEKinshipTypes {
        /**
         * Kinship ID
         */
        private int idKinshipType = 0;
        /**
         * Kinship text
         */
        private String KinshipType = "";

        public int getIdKinshipType() {
            return idKinshipType;
        }

        public void setIdKinshipType(int idKinshipType) {
            this.idKinshipType = idKinshipType;
        }

        public String getKinshipType() {
            return KinshipType;
        }

        public void setKinshipType(String kinshipType) {
            KinshipType = kinshipType;
        }
    }
}
