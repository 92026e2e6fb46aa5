/*
 * Describes one recipient of a calendar event, identified by a scope such as school, class,
 * student, professional or responsible, together with its confirmation state and a thumbnail. load
 * parses the fields with JSONSafe and tries a cached thumbnail. putInView downloads the remote
 * thumbnail once and shows it rounded when complete; until then it draws a built-in avatar chosen
 * by scope and gender. save writes back only part of what load reads.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;

import org.json.JSONObject;

public class DECalendarDestination {

    public final static int STATUS_NONE = 0;
    public final static int STATUS_LOADING = 1;

    public enum ConfirmStatus {
        NEW, CONFIRMED, DECLINED, PENDING_CONFIRM, PENDING_DECLINE
    }

    /**
     * New objects start as NEW; this class never changes the value itself.
     */
    private ConfirmStatus confirmStatus = ConfirmStatus.NEW;
    private long idEvent;
    private long idCalendarDestination = 0;
    private long idDestination;
    private long idReference;
    private String scope;
    private long idMedia;
    private String name;
    private String gender;
    private String thumbnailURL;
    /**
     * Both the cached thumbnail lookup and the remote download fill this one DEImage, and its
     * service status decides what putInView does.
     */
    private final DEImage image = new DEImage();
    private boolean isConfirmationRequired = true;
    private boolean isConfirmationOpened = true;

    public DECalendarDestination() {
    }

    public boolean isConfirmationRequired() {
        return isConfirmationRequired;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        isConfirmationRequired = confirmationRequired;
    }

    public boolean isConfirmationOpened() {
        return isConfirmationOpened;
    }

    public void setConfirmationOpened(boolean confirmationOpened) {
        isConfirmationOpened = confirmationOpened;
    }

    public ConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(ConfirmStatus confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    public long getIdEvent() {
        return idEvent;
    }

    /**
     * Takes an int although the field and getter are long, so ids above Integer.MAX_VALUE cannot
     * be set here.
     */
    public void setIdEvent(int idEvent) {
        this.idEvent = idEvent;
    }

    private void loadThumbnailFromSD(){

        // A media id of zero or below means there is no cached thumbnail to look for.
        if (idMedia <= 0) {
            return;
        }

        image.setPrefix("calendarDestination");
        image.setIdMedia(idMedia);
        image.setSuffix(DEImage.fileNamePart(thumbnailURL));
        image.loadFromSD(120);
    }

    public long getIdReference() {
        return idReference;
    }

    public String getScope() {
        return scope;
    }

    public long getIdDestination() {
        return idDestination;
    }

    /**
     * Must run before putInView, which calls methods on thumbnailURL, scope and gender; these are
     * null on a new object.
     */
    public final void load(JSONObject destination) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(destination);
        scope = jsonSafe.getString("scope");
        idCalendarDestination = jsonSafe.getLong("idCalendarDestination");

        // The JSON key "id" fills idDestination, matching the key that save writes.
        idDestination = jsonSafe.getLong("id");
        name = jsonSafe.getString("name");
        gender = jsonSafe.getString("gender");
        idMedia = jsonSafe.getLong("idMedia");
        thumbnailURL = jsonSafe.getString("thumbnailURL");
        idReference = jsonSafe.getLong("idReference");

        loadThumbnailFromSD();
    }

    public void putInView(ImageView imageView){

        // Only a call made while the status is UNKNOWN starts a download, and setting EXCECUTING
        // keeps later calls from starting another. An empty thumbnailURL leaves the status
        // UNKNOWN, so only the default image is shown.
        if ((image.getServiceStatus() == DEServiceStatus.UNKNOWN) &&
                !thumbnailURL.isEmpty()) {
            // The view's context must be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) imageView.getContext();
            // Try to fill the bitmap with the remote image.
            DEServiceCallerURLImageGet serviceToGetImage = new DEServiceCallerURLImageGet(activity, image, thumbnailURL);
            serviceToGetImage.setTag(this);
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            serviceToGetImage.doExecute();
        }

        if (image.getServiceStatus() == DEServiceStatus.COMPLETED){
            imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
            // Returning here keeps the default avatar below from replacing the downloaded image.
            return;
        }

        // Until the remote image is loaded, a default image based on scope and gender is shown.
        Context context = imageView.getContext();

        DEImage generalImage = null;
        // For example, scope "student" with gender "M" gives avatar_menino, while any other
        // gender, including an empty one, gives avatar_menina. A scope outside the five listed
        // leaves generalImage null and the view unchanged.
        if (scope.equals("school")) {
            generalImage = new DEImage(BitmapFactory.
                    decodeResource(context.getResources(), R.drawable.ic_school_action_black));
        } else if (scope.equals("class")) {
            generalImage = new DEImage(BitmapFactory.
                    decodeResource(context.getResources(), R.drawable.ic_class_action_black));
        } else if (scope.equals("student")) {
            if (gender.equals("M")){
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_menino));
            }
            else{
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_menina));
            }
        }
        else if (scope.equals("professional")) {
            if (gender.equals("M")){
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_professor));
            }
            else{
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_professora));
            }
        }
        else if (scope.equals("responsible")) {
            if (gender.equals("M")){
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_pai));
            }
            else{
                generalImage = new DEImage(BitmapFactory.
                        decodeResource(context.getResources(), R.drawable.avatar_mae));
            }
        }

        if (generalImage != null) {
            imageView.setImageBitmap(generalImage.getRoundedShapeBitmapImage());
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Writes only scope, id, idCalendarDestination and name. Gender, media id, thumbnail URL and
     * reference are not saved, so they do not survive a save followed by a load.
     */
    public void save(JSONObject destination) throws Exception{
        destination.put("scope", scope);
        destination.put("id", idDestination);
        destination.put("idCalendarDestination", idCalendarDestination);
        destination.put("name", name);
    }
}
