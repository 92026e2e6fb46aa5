/*
 * Sends a new medicine entry through "responsible/addStudentMedicine" as a
 * DEServiceCallerImageSet. The medicine is serialized into the request, and getImage supplies a
 * reduced copy of its picture prepared by setMedicineData. On success the id assigned by the
 * server is written back into the medicine.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineData;

import org.json.JSONObject;

public class DEMedicinePostAdd extends DEServiceCallerImageSet {

    private DEMedicineData medicine = new DEMedicineData();

    /**
     * Null until setMedicineData finds a bitmap, and null again after any failure in preparing it.
     */
    private DEImage medicineImage;

    public DEMedicinePostAdd(final Activity activity) {
        super(activity, "responsible", "addStudentMedicine");

    }

    @Override
    public DEImage getImage() {
        return medicineImage;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        // The request body is whatever save returns for the current medicine.
        result.put("data", medicine.save());
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

        medicine.setServiceResponse(serviceResponse);

        if (serviceResponse.isResponseOk()) {
            // Only the id is taken from the reply. The rest of the medicine stays as sent.
            medicine.loadID(jsonResult.getJSONObject("data"));
        }
    }

    public final DEMedicineData getMedicineData() {
        return medicine;
    }

    /**
     * Also prepares the upload image with doResizeBitmap(…, IMAGE_RESOLUTION_SMALL). Any failure is
     * reported through DEBug and leaves no image, so the medicine is still sent.
     */
    public final void setMedicineData(final DEMedicineData medicine) {

         // Assigned before the try block, so a failure while resizing still keeps the new
         // medicine.
         this.medicine = medicine;
        try {
            DEImage image = medicine.getImage();

            // An image is prepared only when both the DEImage and its bitmap exist.
            if (image != null && image.getBitmapImage() != null) {
                this.medicineImage = new DEImage(DEFileManager.doResizeBitmap(image.getBitmapImage(), DEImage.IMAGE_RESOLUTION_SMALL));
            } else {
                this.medicineImage = null;
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "getImage", e).doReportBug();
            this.medicineImage = null;
        }

    }
}
