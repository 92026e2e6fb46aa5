/*
 * A timeline entry, built from JSON by load or from a DEPost by fromPost, with save writing the
 * same fields that load reads. During load, the image is read from the SD copy when idMediaContent
 * is positive. putTimelineImageInView starts a thumbnail download once and shows an avatar based
 * on owner type until the image status is COMPLETED. selected is a flag kept only in memory, and
 * save does not write it.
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

import java.math.BigInteger;

import org.json.JSONObject;

public class DETimeline {
    /**
     * Parsed from a string into a BigInteger, so digits of any length fit; save writes it back as
     * a string.
     */
    private BigInteger sortOrder;
    private long idTimeline;
    private int idSchool;

    private long idMediaContent;
    private String description;
    private String owner;
    private String ownerType;
    private String ownerGender;
    private long idReferenceFollower;
    private String thumbnailURL;
    private boolean selected;

    DEImage image;

    public DETimeline() {
        selected    = false;
        image       = new DEImage();
    }

    public long getIdTimeline() {
        return idTimeline;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    /**
     * Copies only the fields a post carries, so sortOrder, idSchool, owner and idReferenceFollower
     * keep their defaults. The media id string is parsed with Integer.parseInt, which throws
     * NumberFormatException on text that is not an integer.
     */
    public static DETimeline fromPost(DEPost post) {
        DETimeline timeline = new DETimeline();
        timeline.idTimeline     = post.getIdTimeline();
        timeline.thumbnailURL   = post.getTimelineThumbnailURL();
        timeline.description    = post.getTimelineName();
        timeline.ownerType      = post.getTimelineOwner();
        timeline.ownerGender    = post.getTimelineOwnerGender();
        timeline.idMediaContent = Integer.parseInt(post.getTimelineIdMediaContent());
        return timeline;
    }

    public DEImage getImage() {
        return image;
    }

    public final void load(JSONObject json) throws Exception {
        JSONSafe safe = new JSONSafe(json);
        // BigInteger throws NumberFormatException for a string that is not a decimal integer,
        // which fails the whole load.
        sortOrder = new BigInteger(safe.getString("sortOrder"));
        idTimeline            = safe.getLong("idTimeline");
        idSchool              = safe.getInt("idSchool");
        idMediaContent        = safe.getLong("idMediaContent");
        description           = safe.getString("description");
        owner                 = safe.getString("owner");
        ownerType             = safe.getString("ownerType");
        ownerGender           = safe.getString("ownerGender");
        if (ownerGender.isEmpty()) {
            ownerGender = "F"; // default if not informed
        }
        idReferenceFollower   = safe.getLong("idReferenceFollower");
        thumbnailURL          = safe.getString("thumbnailURL");

        // The suffix is set before the prefix, the id and loadFromSD below, so all three are in
        // place for the SD lookup.
        if (!thumbnailURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(thumbnailURL));
        }

        if (idMediaContent > 0) {
            image.setPrefix("timelineMedia");
            image.setIdMedia(idMediaContent);
            image.loadFromSD(120);
        }
    }

    /**
     * Returns a drawable id for student, class and school owners. A student gets the male avatar
     * only for "M", so any other gender value gets the female one. Any other owner type returns 0.
     */
    public int getTimelineIconID() {
        if (ownerType.equals("student")) {
            if (ownerGender.equals("M")) {
                return R.drawable.avatar_menino;
            } else {
                return R.drawable.avatar_menina;
            }
        }
        if (ownerType.equals("class")) {
            return R.drawable.ic_class_action;
        }

        if (ownerType.equals("school")) {
            return R.drawable.ic_school_action;
        }

        // default
        return 0;

    }

    /**
     * A download starts only when the status is UNKNOWN and a thumbnail URL exists, and setting
     * EXCECUTING first keeps later calls from starting another. While the status is anything but
     * COMPLETED, a rounded avatar chosen by ownerType is shown. For people the choice also depends
     * on gender, where "M" means male and anything else female. An owner type not listed leaves
     * the view unchanged.
     */
    public void putTimelineImageInView(ImageView view) {
        Context context = view.getContext();
        if (image.getServiceStatus()== DEServiceStatus.UNKNOWN &&
                (!thumbnailURL.isEmpty())) {
            DEServiceCallerURLImageGet servicePost = new DEServiceCallerURLImageGet((Activity)view.getContext(), image, thumbnailURL);
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            servicePost.doExecute();

        }
        if (image.getServiceStatus() != DEServiceStatus.COMPLETED) {
            DEImage tempImage = null;
            if (ownerType.equals("school")) {
                tempImage = new DEImage(BitmapFactory.decodeResource(context. getResources(), R.drawable.ic_school_action));

            } else if (ownerType.equals("subsidiary")) {
                tempImage = new DEImage(BitmapFactory.decodeResource(context. getResources(), R.drawable.ic_subsidiary));
            } else if (ownerType.equals("course")) {
                tempImage = new DEImage(BitmapFactory.decodeResource(context. getResources(), R.drawable.ic_course_black));
            } else if (ownerType.equals("class")) {
                tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_class_action_black));
            } else if (ownerType.equals("student")) {
                if (ownerGender.equals("M")) {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menino));
                } else {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menina));
                }
            } else if (ownerType.equals("professional")) {
                if (ownerGender.equals("M")) {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professor));
                } else {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professora));
                }
            } else if (ownerType.equals("responsible")) {
                if (ownerGender.equals("M")) {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_pai));
                } else {
                    tempImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_mae));
                }
            }
            if (tempImage != null) {
                view.setImageBitmap(tempImage.getRoundedShapeBitmapImage());
            }

            // Returning here keeps the fallback from being replaced by the image that has not
            // finished loading.
            return; // not completed
        }
        view.setImageBitmap(image.getRoundedShapeBitmapImage());
    }


    /**
     * Writes the same keys that load reads, so load(save()) restores every field except selected
     * and image. sortOrder must be set, since it is dereferenced here.
     */
    public final JSONObject save() throws Exception {
        JSONObject json = new JSONObject();
        json.put("sortOrder", sortOrder.toString());
        json.put("idTimeline", idTimeline);
        json.put("idSchool", idSchool);
        json.put("idMediaContent", idMediaContent);
        json.put("description", description);
        json.put("owner", owner);
        json.put("ownerType", ownerType);
        json.put("ownerGender", ownerGender);
        json.put("idReferenceFollower", idReferenceFollower);
        json.put("thumbnailURL", thumbnailURL);

        return json;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public long getIdMediaContent() {
        return idMediaContent;
    }

    public String getDescription() {
        return description;
    }

}
