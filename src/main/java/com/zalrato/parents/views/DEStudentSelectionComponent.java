/*
 * Inflates a student header (photo plus a name button) into this layout and fills it from a
 * student record. Once inflation finishes, onFinishInflate inflates the child layout and looks up
 * the two child views, but only when the context is an Activity. setStudent may then start a
 * background thumbnail download. While no bitmap exists it shows a gender avatar, then passes the
 * image and name to the two views. Call setStudent only after inflation inside an Activity,
 * because imageComponent and buttonName are null until then.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEImageComponentNEW;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEStudent;

public class DEStudentSelectionComponent extends LinearLayout {
    private DEImageComponentNEW imageComponent;
    private Button buttonName;

    public DEStudentSelectionComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            Context mContext = getContext();

            if (mContext != null) {
                LayoutInflater mInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (mInflater != null) {
                    mInflater.inflate(R.layout.view_student_selection_header, this);
                    // The controls are looked up only under an Activity host; in any other context
                    // both fields stay null and setStudent would fail on them.
                    if (mContext instanceof Activity) {
                        doInitControls();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are reported and swallowed, so the view can be left partly built.
            new DEBug(this.getClass().getSimpleName(), "onFinishInflate", e).doReportBug();
        }
    }

    private void doInitControls() throws Exception {
        imageComponent = (DEImageComponentNEW) findViewById(R.id.imageStudent);
        buttonName = (Button) findViewById(R.id.buttonName);
    }

    final public void setStudent(DEStudent student) throws Exception {
        if (student != null) {
            DEImage image = student.getImage();
            // The host must be an Activity, or this cast throws.
            Activity context = (Activity) this.getContext();

            // A download starts only for an image whose status is UNKNOWN. Marking it EXCECUTING
            // before doExecute keeps a later setStudent call on the same image from starting a
            // second request.
            if (image.getServiceStatus() == DEServiceStatus.UNKNOWN) {
                if (!student.getThumbnailURL().isEmpty()) {
                    DEServiceCallerURLImageGet getImage = new DEServiceCallerURLImageGet(context, image,
                            student.getThumbnailURL());
                    image.setServiceStatus(DEServiceStatus.EXCECUTING);
                    getImage.doExecute();
                }
            }

            // The avatar stands in whenever no bitmap exists yet. The status becomes COMPLETED
            // unless a download is running; for example, an empty URL leaves UNKNOWN, gets the
            // avatar, and is marked COMPLETED, so no download is tried on later calls.
            if (!image.hasBitmap()) {
                if (student.isMale()) {
                    image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.avatar_menino));
                } else {
                    image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.avatar_menina));
                }

                if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                    image.setServiceStatus(DEServiceStatus.COMPLETED);
                }
            }

            imageComponent.setImage(image);
            buttonName.setText(student.getName());
        }
    }

    final public DEImageComponentNEW getImageComponent() {
        return imageComponent;
    }

    final public Button getButtonName() {
        return buttonName;
    }
}
