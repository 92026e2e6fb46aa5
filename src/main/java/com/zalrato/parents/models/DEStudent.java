/*
 * Holds one student's profile and converts it to and from JSON in four shapes. loadDiary reads a
 * profile with its diary, load reads the full profile, loadForList reads a list row, and
 * loadReportCard reads a list row plus report-card groups. save writes the profile back, and
 * saveDiary adds the diary to save's output. The DEImage field is shared by all of them: each
 * loader sets its suffix from thumbnailURL or mediaURL and may set the "studentMedia" prefix and
 * media id before calling loadFromSD. putInImageView later reads the image's service status to
 * decide whether to fetch the thumbnail over the network or show a gendered avatar.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEStudent {

    /**
     * Gender codes. load and loadDiary turn any gender other than "M" into "F", while loadForList
     * stores the raw string.
     */
    private final String GENDER_MALE = "M";
    private final String GENDER_FEMALE = "F";
    private Long          idStudent            = 0L;
    private int           idReference          = 0;
    private String        name                 = "";
    private String        gender               = "";
    private Boolean       isConfirmed          = false;
    private String        healthPlanName       = "";
    private String        healthPlanNumber     = "";
    private String        comment              = "";
    private String      thumbnailURL         = "";
    private String      mediaURL             = "";
    /**
     * Filled by loadDiary only when the JSON has a "diary" object, and written only by saveDiary.
     */
    private final DEDiary diary                = new DEDiary();
    /**
     * No loader sets this, so it stays null until setContactEmergency is called.
     */
    private DEResponsible  contactEmergency;
    /**
     * Raw birth text kept beside birthday. hasBirthDay tests this string rather than the DEDate,
     * so save writes "" for birth when it is empty.
     */
    private String birthStr = "";
    private DEDate         birthday             = new DEDate();
    private ArrayList<DEAlergy>       alergyList       = new ArrayList<DEAlergy>();
    private ArrayList<DEResponsible>  responsibleList  = new ArrayList<DEResponsible>();
    /**
     * Built from the "pickers" entries read as strings. save does not write this list; its
     * "pickers" key comes from newPickerList.
     */
    private ArrayList<DEPicker>       pickerList       = new ArrayList<DEPicker>();
    private final ArrayList<DEReportCardGroup> reportCardGroups = new ArrayList<DEReportCardGroup>();
    private ArrayList<com.zalrato.common.models.DEPicker> newPickerList    = new ArrayList<com.zalrato.common.models.DEPicker>();
    /**
     * Replaced by a new list on every load, and that list is handed to each picker in
     * newPickerList.
     */
    private ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes> kinshipTypes = new ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes>();

    private DEImage                   image            = new DEImage();
    /**
     * Stays false unless load finds isResponsibleMasterDataEditionAllowed set to true.
     */
    private boolean                   maintainEnabled  = false;
    private final ArrayList<DECustomFieldGroup> customFieldGroups = new ArrayList<DECustomFieldGroup>();

    private DEServiceResponse serviceResponse  = new DEServiceResponse(true);
    /**
     * Null until load sees "hasEnrollments". While null, save leaves the key out.
     */
    private Boolean           hasEnrollments;

    public DEStudent() {
    }

    public DEStudent(final Long idStudent, final String name) {
        this();
        this.idStudent = idStudent;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Requires idStudent, name, birth, gender, comments, healthPlanNumber, healthPlanName and
     * idMedia, and throws JSONException if any is missing. It does not touch the lists,
     * confirmation or custom fields, so those keep their earlier values.
     */
    public final void loadDiary(final JSONObject value) throws Exception {
        idStudent = value.getLong("idStudent");
        name = value.getString("name");
        birthStr = value.getString("birth");
        birthday = new DEDate(birthStr);
        if (value.getString("gender").equals(GENDER_MALE)) {
            setGenderMale();
        } else {
            setGenderFemale();
        }
        comment = value.getString("comments");
        healthPlanNumber = value.getString("healthPlanNumber");
        healthPlanName = value.getString("healthPlanName");
        thumbnailURL = value.has("thumbnailURL") ? value.getString("thumbnailURL") : "";
        mediaURL     = value.has("mediaURL") ? value.getString("mediaURL") : "";

        // When both URLs are present, the mediaURL file name wins because it is set second. For
        // example, thumb "a/t.jpg" and media "a/m.jpg" leave the suffix taken from "a/m.jpg".
        if (!thumbnailURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(thumbnailURL));
        }
        if (!mediaURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(mediaURL));
        }
        image.setPrefix("studentMedia");

        // Unlike load and loadForList, this path always sets the prefix and media id, so a missing
        // idMedia throws here.
        long idMedia = value.getLong("idMedia");
        image.setIdMedia(idMedia);
        image.loadFromSD(120);

        if (value.has("diary")) {
            diary.load(value.getJSONObject("diary"));
        }
    }

    public boolean isMaintainEnabled() {
        return maintainEnabled;
    }

    public ArrayList<DECustomFieldGroup> getCustomFieldGroups() {
        return customFieldGroups;
    }

    /**
     * Full profile load. responsibles and pickers are required arrays. alergies, kinshipTypes (which
     * save does not write), newPickers, customFields, idMedia and hasEnrollments are optional. The lists that are
     * cleared are rebuilt from scratch, so loading twice does not duplicate entries.
     */
    public final void load(final JSONObject value) throws Exception {
        this.setIdStudent(value.getLong("idStudent"));
        this.setName(value.getString("name"));

        birthStr = value.getString("birth");
        birthday = new DEDate(birthStr);

        // Any value other than "M", including an empty string, becomes female.
        if (value.getString("gender").equals(GENDER_MALE)) {
            this.setGenderMale();
        } else {
            this.setGenderFemale();
        }
        this.setComment(value.getString("comments"));
        this.setHealthPlanNumber(value.getString("healthPlanNumber"));
        this.setHealthPlanName(value.getString("healthPlanName"));
        this.setConfirmed(value.getBoolean("isConfirmed"));

        // Rebuilt from scratch, and each entry must carry both name and kinshipName.
        responsibleList.clear();
        final JSONArray jSONArrayResponsible = value.getJSONArray("responsibles");
        for (int index = 0; index < jSONArrayResponsible.length(); index++) {
            final JSONObject jSONObject = jSONArrayResponsible.getJSONObject(index);
            this.addResponsible(new DEResponsible(jSONObject.getString("name"), jSONObject.getString("kinshipName")));
        }

        // The has check means a missing key gives false instead of throwing.
        maintainEnabled = value.has("isResponsibleMasterDataEditionAllowed") && value.getBoolean("isResponsibleMasterDataEditionAllowed");

        alergyList.clear();
        if (value.has("alergies")) {
            JSONArray jSONArray = new JSONArray();
            jSONArray = value.getJSONArray("alergies");
            for (int index = 0; index < jSONArray.length(); index++) {
                // Each element is turned into text with toString, so an object element reaches
                // DEAlergy as its JSON text.
                this.addAlergy(new DEAlergy(jSONArray.get(index).toString()));
            }
        }

        pickerList.clear();
        final JSONArray jSONArrayPickers = value.getJSONArray("pickers");
        for (int index = 0; index < jSONArrayPickers.length(); index++) {
            this.addPicker(new DEPicker(jSONArrayPickers.get(index).toString()));
        }

        // Built into a local list first so that the same instance can be assigned to the field and
        // given to every new picker below.
        final ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes> AARRAYkinshipTypes = new ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes>();
        final JSONArray jSONKinshipTypes = value.has("kinshipTypes") ? value.getJSONArray("kinshipTypes") : new JSONArray();
        for (int index = 0; index < jSONKinshipTypes.length(); index++) {
            final JSONObject jSONObject = jSONKinshipTypes.getJSONObject(index);
            final com.zalrato.common.models.DEPicker.DEKinshipTypes kinshipTypes = new com.zalrato.common.models.DEPicker.DEKinshipTypes();
            kinshipTypes.setIdKinshipType(jSONObject.getInt("idKinshipType"));
            kinshipTypes.setKinshipType(jSONObject.getString("type"));
            AARRAYkinshipTypes.add(kinshipTypes);
        }
        this.kinshipTypes = AARRAYkinshipTypes;

        // newPickerList is cleared only inside this branch, so a response without "newPickers"
        // keeps the earlier list.
        if (value.has("newPickers")) {
            newPickerList.clear();
            final JSONArray pickers = value.getJSONArray("newPickers");
            for (int index = 0; index < pickers.length(); index++) {

                final JSONObject      object = pickers.getJSONObject(index);
                final com.zalrato.common.models.DEPicker picker = new com.zalrato.common.models.DEPicker();

                picker.setIdPicker(object.getLong("idPicker"));
                picker.setName(object.getString("name"));
                picker.setDocument(object.getString("document"));
                // The "fileName" key read here as the media URL is the key save fills from the
                // upload's originalFileName.
                picker.setMediaURL(object.getString("fileName"));
                picker.setIdMediaContent(object.getInt("FK_idMediaContent"));
                picker.setObservation(object.getString("observation"));
                // Every picker shares the single kinshipTypes list built above.
                picker.setKinshipTypes(AARRAYkinshipTypes);
                picker.setKinshipType(object.getInt("FK_idKinshipType"));
                this.addNewPicker(picker);
            }
        }

        // Absent keys become "", so the isEmpty checks below skip setSuffix and the image keeps
        // any suffix it had before.
        thumbnailURL = value.has("thumbnailURL") ? value.getString("thumbnailURL") : "";
        mediaURL = value.has("mediaURL") ? value.getString("mediaURL") : "";

        if (!thumbnailURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(thumbnailURL));
        }

        if (!mediaURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(mediaURL));
        }

        // Unlike loadDiary, the prefix, media id and SD load run only when idMedia is present.
        // Otherwise the image keeps its earlier settings.
        if (value.has("idMedia")) {
            image.setPrefix("studentMedia");
            final long idMedia = value.getLong("idMedia");
            image.setIdMedia(idMedia);
            image.loadFromSD(120);
        }

        // A missing or JSON-null "customFields" leaves the groups empty. Inside each group, the
        // visibility flags default to true, but every field must carry all six keys.
        customFieldGroups.clear();
        if (value.has("customFields") && !value.isNull("customFields")) {
            final JSONArray jsonCustomfieldsArray = value.getJSONArray("customFields");
            for (int index = 0; index < jsonCustomfieldsArray.length(); index++) {
                final DECustomFieldGroup customFieldGroup = new DECustomFieldGroup();
                final JSONObject jsonObject = jsonCustomfieldsArray.getJSONObject(index);
                customFieldGroup.setName(jsonObject.getString("groupName"));
                customFieldGroup.setSortField(jsonObject.getInt("sortField"));
                customFieldGroup.setIdGroup(jsonObject.getString("idGroup"));
                customFieldGroup.setVisibleToSchool(jsonObject.has("visibleToSchool") ? jsonObject.getBoolean("visibleToSchool") : true);
                customFieldGroup.setVisibleToParents(jsonObject.has("visibleToParents") ? jsonObject.getBoolean("visibleToParents") : true);

                final JSONArray jsonCustomfieldsFieldsArray = jsonObject.getJSONArray("fields");
                for (int indexField = 0; indexField < jsonCustomfieldsFieldsArray.length(); indexField++) {
                    final DECustomField customField = new DECustomField();
                    final JSONObject jsonObjectField = jsonCustomfieldsFieldsArray.getJSONObject(indexField);
                    customField.setDescription(jsonObjectField.getString("description"));
                    customField.setValue(jsonObjectField.getString("value"));
                    customField.setAccessParents(jsonObjectField.getString("accessParents"));
                    customField.setAccessSchool(jsonObjectField.getString("accessSchool"));
                    customField.setSortField(jsonObjectField.getInt("sortField"));
                    customField.setIdField(jsonObjectField.getString("idField"));
                    customFieldGroup.getFields().add(customField);
                }
                customFieldGroups.add(customFieldGroup);
            }
        }

        // When the key is absent, the previous hasEnrollments value is kept, which may be null.
        if (value.has("hasEnrollments")) {
            setHasEnrollments(value.getBoolean("hasEnrollments"));
        }
    }

    /**
     * Checks the raw text, so a default-constructed birthday with an empty birthStr counts as
     * having no birthday.
     */
    public boolean hasBirthDay() {
        return birthStr != null && !birthStr.isEmpty();
    }

    /**
     * Builds on save's output, so the diary JSON sits next to the full profile under "diary".
     */
    public final JSONObject saveDiary() throws Exception {
        final JSONObject jSONObject = this.save();
        jSONObject.put("diary", diary.save());
        return jSONObject;
    }

    /**
     * Writes the full profile. Fields that load reads but save never writes include pickerList and
     * kinshipTypes, and the customFields and hasEnrollments keys are added only under the
     * conditions below.
     */
    public final JSONObject save() throws Exception {
        final JSONObject jSONObject = new JSONObject();
        jSONObject.put("idStudent", this.getIdStudent());
        jSONObject.put("name", this.getName());
        jSONObject.put("gender", this.getGender());
        jSONObject.put("birth", hasBirthDay() ? this.getBirthday().toString() : "");
        jSONObject.put("isConfirmed", isConfirmed());
        jSONObject.put("comments", this.getComment());
        jSONObject.put("healthPlanName", this.getHealthPlanName());
        jSONObject.put("healthPlanNumber", this.getHealthPlanNumber());
        // setImage can set the image to null. In that case this falls back to "image/jpeg" and the
        // next line writes an idMedia of 0.
        jSONObject.put("mimeType", getImage() == null ? "image/jpeg" : getImage().getMimeType());
        jSONObject.put("idMedia", this.image != null ? this.image.getIdMedia() : 0L);
        jSONObject.put("thumbnailURL", thumbnailURL);
        jSONObject.put("mediaURL", mediaURL);

        // Allergies are written as plain names, the same string form load passes to the DEAlergy
        // constructor.
        final JSONArray jSONArrayAlergies = new JSONArray();
        for (int index = 0; index < this.getAlergyList().size(); index++) {
            jSONArrayAlergies.put(this.getAlergyList().get(index).getName());
        }
        jSONObject.put("alergies", jSONArrayAlergies);

        // The "pickers" key is filled from newPickerList, not from pickerList.
        final JSONArray jSONArrayPickers = new JSONArray();
        for (final com.zalrato.common.models.DEPicker picker : this.newPickerList) {

            final JSONObject imageUpload = picker.getImageUpload();

            final JSONObject objectPicker = new JSONObject();
            objectPicker.put("idPicker", picker.getIdPicker());
            objectPicker.put("name", picker.getName());
            objectPicker.put("FK_idMediaContent", picker.getIdMediaContent());
            objectPicker.put("isActive", picker.getIsActive());
            objectPicker.put("document", picker.getDocument());
            objectPicker.put("observation", picker.getObservation());
            objectPicker.put("FK_idKinshipType", picker.getKinshipType());

            // Upload details are copied only when present, and "originalFileName" is written under
            // "fileName".
            if (imageUpload.has("filePath")) {
                objectPicker.put("filePath", imageUpload.getString("filePath"));
            }
            if (imageUpload.has("mimeType")) {
                objectPicker.put("mimeType", imageUpload.getString("mimeType"));
            }
            if (imageUpload.has("originalFileName")) {
                objectPicker.put("fileName", imageUpload.getString("originalFileName"));
            }
            jSONArrayPickers.put(objectPicker);
        }
        jSONObject.put("pickers", jSONArrayPickers);

        final JSONArray jSONArrayResponsibles = new JSONArray();
        for (int index = 0; index < this.getResponsibleList().size(); index++) {
            final JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("name", this.getResponsibleList().get(index).getName());
            jSONObject2.put("kinshipName", this.getResponsibleList().get(index).getKinshipName());
            jSONArrayResponsibles.put(jSONObject2);
        }
        jSONObject.put("responsibles", jSONArrayResponsibles);

        // The whole customFields key is omitted unless at least one field is parent-editable. For
        // example, two groups whose fields all have accessParents "view" produce no customFields
        // entry.
        if (hasEditableCustomField()) {
            final JSONArray customFieldsJsonArray = new JSONArray();
            for (final DECustomFieldGroup customFieldGroup : customFieldGroups) {
                final JSONObject customFieldsGroupJsonObject = new JSONObject();
                final JSONArray customFieldsJsonArrayFields = new JSONArray();
                customFieldsGroupJsonObject.put("groupName", customFieldGroup.getName());
                customFieldsGroupJsonObject.put("idGroup", customFieldGroup.getIdGroup());
                customFieldsGroupJsonObject.put("sortField", customFieldGroup.getSortField());
                customFieldsGroupJsonObject.put("visibleToSchool", customFieldGroup.isVisibleToSchool());
                customFieldsGroupJsonObject.put("visibleToParents", customFieldGroup.isVisibleToParents());
                for (final DECustomField customField : customFieldGroup.getFields()) {
                    final JSONObject customFieldsJsonObject = new JSONObject();
                    customFieldsJsonObject.put("description", customField.getDescription());
                    customFieldsJsonObject.put("value", customField.getValue());
                    customFieldsJsonObject.put("accessParents", customField.getAccessParents());
                    customFieldsJsonObject.put("accessSchool", customField.getAccessSchool());
                    customFieldsJsonObject.put("idField", customField.getIdField());
                    customFieldsJsonObject.put("sortField", customField.getSortField());
                    customFieldsJsonArrayFields.put(customFieldsJsonObject);
                }
                customFieldsGroupJsonObject.put("fields", customFieldsJsonArrayFields);
                customFieldsJsonArray.put(customFieldsGroupJsonObject);
            }
            jSONObject.put("customFields", customFieldsJsonArray);
        }

        if (getHasEnrollments() != null) {
            jSONObject.put("hasEnrollments", getHasEnrollments());
        }

        return jSONObject;
    }

    /**
     * Returns true at the first field whose accessParents is exactly "edit". No groups, or groups
     * with no fields, give false.
     */
    private boolean hasEditableCustomField() {
        for (final DECustomFieldGroup customFieldGroup : customFieldGroups) {
            for (final DECustomField customField : customFieldGroup.getFields()) {
                if (customField.getAccessParents().equals("edit")) {
                    return true;
                }
            }
        }
        return false;
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(final DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final Long getIdStudent() {
        return this.idStudent;
    }

    public final void setIdStudent(final Long idStudent) {
        this.idStudent = idStudent;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getGender() {
        return this.gender;
    }

    /**
     * Compares the stored code, so the default gender "" makes both isMale and isFemale false.
     */
    public final Boolean isMale() {
        return this.getGender().equals(GENDER_MALE);
    }

    public final Boolean isFemale() {
        return this.getGender().equals(GENDER_FEMALE);
    }

    public final void setGenderMale() {
        this.gender = GENDER_MALE;
    }

    public final void setGenderFemale() {
        this.gender = GENDER_FEMALE;
    }

    public final Boolean isConfirmed() {
        return isConfirmed;
    }

    public final void setConfirmed(final Boolean confirmation) {
        this.isConfirmed = confirmation;
    }

    public final String getHealthPlanName() {
        return this.healthPlanName;
    }

    public final void setHealthPlanName(final String healthPlanName) {
        this.healthPlanName = healthPlanName;
    }

    public final String getHealthPlanNumber() {
        return this.healthPlanNumber;
    }

    public final void setHealthPlanNumber(final String healthPlanNumber) {
        this.healthPlanNumber = healthPlanNumber;
    }

    public final DEDate getBirthday() {
        return this.birthday;
    }

    /**
     * Keeps birthStr in step with the date, so hasBirthDay and save see the new value.
     */
    public final void setBirthday(final DEDate birthDay) {
        this.birthday = birthDay;
        this.birthStr = birthDay.toString();
    }

    public final String getComment() {
        return this.comment;
    }

    public final void setComment(final String comment) {
        this.comment = comment;
    }

    public final DEResponsible getContactEmergency() {
        return this.contactEmergency;
    }

    public final void setContactEmergency(final DEResponsible contactEmergency) {
        this.contactEmergency = contactEmergency;
    }

    /**
     * Returns the live list, so callers' changes show up in save.
     */
    public final ArrayList<DEAlergy> getAlergyList() {
        return this.alergyList;
    }

    public final void addAlergy(final DEAlergy alergy) {
        this.alergyList.add(alergy);
    }

    /**
     * load clears this list in place, so a list passed here is emptied by the next load.
     */
    public final void setAlergyList(final ArrayList<DEAlergy> alergyList) {
        this.alergyList = alergyList;
    }

    public final ArrayList<DEResponsible> getResponsibleList() {
        return this.responsibleList;
    }

    public final void addResponsible(final DEResponsible responsible) {
        this.responsibleList.add(responsible);
    }

    /**
     * As with allergies, the list passed here is cleared in place by the next load.
     */
    public final void setResponsibleList(final ArrayList<DEResponsible> responsibleList) {
        this.responsibleList = responsibleList;
    }

    public final ArrayList<DEPicker> getPickerList() {
        return this.pickerList;
    }

    public final void addPicker(final DEPicker picker) {
        this.pickerList.add(picker);
    }

    public final ArrayList<com.zalrato.common.models.DEPicker> getNewPickerList() {
        return this.newPickerList;
    }

    public final void addNewPicker(final com.zalrato.common.models.DEPicker picker) {
        this.newPickerList.add(picker);
    }

    /**
     * The list passed here is cleared in place by the next load.
     */
    public final void setPickerList(final ArrayList<DEPicker> pickerList) {
        this.pickerList = pickerList;
    }

    public final DEImage getImage() {
        return this.image;
    }

    public final void setImage(final DEImage image) {
        this.image = image;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public DEDiary getDiary() {
        return diary;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public final void setHasEnrollments(final Boolean hasEnrollments) {
        this.hasEnrollments = hasEnrollments;
    }

    public final Boolean getHasEnrollments() {
        return this.hasEnrollments;
    }


    /**
     * Requires name, thumbnailURL and gender. Gender is stored unmapped, so a value other than "M"
     * or "F" makes both isMale and isFemale false, and putInImageView shows the female avatar.
     */
    public void loadForList(final JSONObject value) throws JSONException {
        name = value.getString("name");

        thumbnailURL = value.getString("thumbnailURL");
        if (!thumbnailURL.isEmpty()) {
            image.setSuffix(DEImage.fileNamePart(thumbnailURL));
        }

        gender = value.getString("gender");
        // idReference is set only here and defaults to 0 when the key is absent.
        idReference = value.has("idReference") ? value.getInt("idReference") : 0;

        if (value.has("idMedia")) {
            image.setPrefix("studentMedia");
            final long idMedia = value.getLong("idMedia");
            image.setIdMedia(idMedia);
            image.loadFromSD(120);
        }
    }

    /**
     * Reads the row fields through loadForList, then requires a "groups" array. Groups are cleared
     * first and rebuilt in array order.
     */
    public void loadReportCard(final JSONObject value) throws Exception {
        loadForList(value);

        reportCardGroups.clear();

        final JSONArray groupes = value.getJSONArray("groups");
        final int       length = groupes.length();
        for (int index = 0; index < length; index++) {
            final JSONObject            jsonObject = groupes.getJSONObject(index);
            final DEReportCardGroup reportCardGroup = new DEReportCardGroup();
            reportCardGroup.load(jsonObject);
            reportCardGroups.add(reportCardGroup);
        }
    }

    public ArrayList<DEReportCardGroup> getReportCardGroups() {
        return this.reportCardGroups;
    }

    /**
     * The view's context is cast to Activity, so a view whose context is not an Activity throws
     * ClassCastException.
     */
    public void putInImageView(final ImageView imageView) {
        final Activity context = (Activity) imageView.getContext();

        // The fetch is attempted only while the status is UNKNOWN and a thumbnail URL exists.
        // Setting EXCECUTING before starting it stops later calls from starting a second request
        // for the same image.
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailURL.isEmpty()) {
            image.thumbnailFromSD();
            if (!image.hasBitmap()) {
                final DEServiceCallerURLImageGet call = new DEServiceCallerURLImageGet(context, image, thumbnailURL);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                call.setTag(this);
                call.doExecute();
            }
        }

        // When no bitmap is available, either because the fetch is still pending or because there
        // is no URL, an avatar chosen by the raw gender is shown. The status is set to COMPLETED
        // only when no fetch is running.
        if (!image.hasBitmap()) {
            if (gender.equals("M")) {
                image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menino));
            } else {
                image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menina));
            }
            if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        // Whatever bitmap the image holds at this point is shown in rounded form.
        imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
    }

    public int getIdReference() {
        return idReference;
    }

    /**
     * load clears this list in place when "newPickers" is present, so a list passed here can be
     * emptied.
     */
    public void setNewPickerList(final ArrayList<com.zalrato.common.models.DEPicker> newPickerList) {
        this.newPickerList = newPickerList;
    }

    public ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes> getKinshipTypes() {
        return kinshipTypes;
    }

    /**
     * The next load replaces this reference instead of clearing it, so the list passed here is
     * left unchanged.
     */
    public void setKinshipTypes(final ArrayList<com.zalrato.common.models.DEPicker.DEKinshipTypes> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }
}
