/*
 * Uploads a student's medicine record, with an optional image, to the "setStudentMedicine"
 * operation of the "responsible" service. Call setMedicineData before the request is built. It
 * stores the record whose save() output becomes the "data" parameter, and it derives the downsized
 * image that getImage hands to the image-upload base class. The service response is written back
 * onto that same record.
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

public class DEMedicinePostSet extends DEServiceCallerImageSet
{
    /**
     * Null when the record has no bitmap or resizing failed; getImage returns it unchanged, so the
     * base class receives null in those cases.
     */
    private DEImage medicineImage = null;
    private DEMedicineData medicine = new DEMedicineData();

    //region overridden methods
    public DEMedicinePostSet(Activity context)
    {
        super(context, "responsible", "setStudentMedicine");
    }
    //endregion

    //region public methods

    //region getters and setters
    @Override
    public DEImage getImage()
    {
        return medicineImage;
    }

    //endregion

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameter = new JSONObject();

        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", medicine.save());

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        medicine.setServiceResponse(response);
    }

    public final DEMedicineData getMedicineData()
    {
        return medicine;
    }

    /**
     * The record is replaced before the try block, so a failure while resizing keeps the new
     * record and only clears the image.
     */
    public final void setMedicineData(DEMedicineData medicine)
    {
        this.medicine = medicine;

        try
        {
            DEImage mediaImage = medicine.getImage();
            if(mediaImage == null || mediaImage.getBitmapImage() == null)
            {
                this.medicineImage = null;
                return;
            }

            // The bitmap is resized to IMAGE_RESOLUTION_SMALL by doResizeBitmap, and the result is
            // wrapped in a new DEImage.
            this.medicineImage = new DEImage(DEFileManager.doResizeBitmap(mediaImage.getBitmapImage(), DEImage.IMAGE_RESOLUTION_SMALL));
        }
        catch (Exception e)
        {
            // The error is reported and the image cleared rather than rethrown, so callers of this
            // setter never see an exception.
            new DEBug(getClass().getSimpleName(), "getImage", e).doReportBug();
            this.medicineImage = null;
        }
    }
    //endregion
}
