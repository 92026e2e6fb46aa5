/*
 * Holds one diary activity's name and status fields, read from a server JSON object and written
 * back with save, plus flags for whether the value changed and who filled it. setStatusValue marks
 * the activity as changed when the value differs, and that flag is saved, so a round trip through
 * save and load keeps it. The image is kept only in memory and is not part of the JSON.
 */
package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;

import org.json.JSONObject;

public class DEDiaryActivity {
    private int idActivity = 0;
    private String name = null;
    private String statusType = null;
    private String statusName = null;
    private String statusValue = null;
    private String statusIcon = null;
    private String time = null;

    private boolean isValueChanged = false;
    private boolean isFilledByResponsible = false;

    private DEImage image = new DEImage();

    private Boolean isNew = false;

    /**
     * The name and four status keys are required, since JSONObject.getString throws when one is
     * missing; the other keys are optional with defaults of 0 or false.
     */
    public void load(JSONObject jsonObject) throws Exception {

        name = jsonObject.getString("name");
        statusType = jsonObject.getString("statusType");
        statusName = jsonObject.getString("statusName");
        statusValue = jsonObject.getString("statusValue");
        statusIcon = jsonObject.getString("statusIcon");

        idActivity = jsonObject.has("idActivity") ? jsonObject.getInt("idActivity") : 0;
        isFilledByResponsible = jsonObject.has("isFilledByResponsible") && jsonObject.getBoolean("isFilledByResponsible");
        isValueChanged = jsonObject.has("isValueChanged") && jsonObject.getBoolean("isValueChanged");

        isNew = jsonObject.has("isNew") ? jsonObject.getBoolean("isNew") : Boolean.FALSE;

        // Without a time key the field keeps its previous value rather than being reset to null.
        if (jsonObject.has("time"))
            time = jsonObject.getString("time");

    }

    public JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();

        // JSONObject.put with a null value removes the key, so fields that are still null are left
        // out of the output.
        jsonObject.put("name", name);
        jsonObject.put("statusType", statusType);
        jsonObject.put("statusName", statusName);
        jsonObject.put("statusValue", statusValue);
        jsonObject.put("statusIcon", statusIcon);

        jsonObject.put("idActivity", idActivity);
        jsonObject.put("isFilledByResponsible", isFilledByResponsible);
        jsonObject.put("isValueChanged", isValueChanged);

        jsonObject.put("isNew", isNew);

        // Time is written only when it has been set.
        if (time != null)
            jsonObject.put("time", time);

        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String statusValue) {
        // Precondition: statusValue must not be null, since equals is called on it; a successful
        // load always sets it. The flag is only raised here, and only load or setValueChanged
        // clear it.
        if (!this.statusValue.equals(statusValue)) {
            isValueChanged = true;
        }
        this.statusValue = statusValue;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * True only when all three fields are non-null and empty; a null field counts as not empty, so
     * a freshly built activity is not empty.
     */
    public boolean isEmpty() {
        return (this.statusIcon != null && this.statusIcon.isEmpty()) &&
                (this.statusName != null && this.statusName.isEmpty()) &&
                (this.statusValue != null && this.statusValue.isEmpty());
    }

    public int getIdActivity() {
        return idActivity;
    }

    public boolean isFilledByResponsible() {
        return isFilledByResponsible;
    }

    public boolean isValueChanged() {
        return isValueChanged;
    }

    public void setValueChanged(boolean valueChanged) {
        isValueChanged = valueChanged;
    }

    public Boolean isNew() {
        return isNew;
    }
}
