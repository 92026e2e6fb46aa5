/*
 * Models one survey or form. load fills it from JSON and builds its DESurveyQuestion children,
 * giving each one this document as owner so that questions and options can call back into
 * isEnabled. While answers are entered, isEnabled decides what is editable, validate checks the
 * answers, and getAnswersArray turns them into JSON. Type "survey" follows one set of rules, and
 * any other type is handled as a form whose first question controls the rest. getStatusText and
 * putInImageView serve the display.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyDocument {
    long    idSurveyDocument;
    String  title;
    String  description;
    String  type;
    String  thumbnailURL;
    String  attachmentURL;
    DEDate  dueDate;
    ArrayList<DESurveyQuestion> questions;
    boolean isAnswerPosted;
    DEImage image;
    /**
     * Only setIdPost sets this; load leaves it untouched.
     */
    long    idPost; // this id if posted


    public DESurveyDocument() {
        image       = new DEImage();
        questions   = new ArrayList<>();
    }

    void load(JSONObject json) throws JSONException {
        idSurveyDocument = json.getLong("idSurveyDocument");
        title            = json.getString("name");
        description      = json.getString("description");

        if (json.has("thumbnailURL")) {
            thumbnailURL = json.getString("thumbnailURL");
        } else {
            thumbnailURL = "";
        }

        // When a mediaURL exists, the thumbnail is kept only if its URL contains "png". For
        // example, thumbnailURL "a.jpg" with mediaURL "a.pdf" ends with an empty thumbnailURL, so
        // putInImageView shows the attachment icon. Without a mediaURL, the thumbnail URL doubles
        // as the attachment.
        if (json.has("mediaURL")) {
            attachmentURL = json.getString("mediaURL");
            if (!thumbnailURL.contains("png")) {
                thumbnailURL = "";
            }
        } else {
            attachmentURL = thumbnailURL;
        }

        image.setPrefix("DESurveyThumbnail");

        int idMedia = 0;

        if (json.has("idMedia")) {
            idMedia = json.getInt("idMedia");
        }

        image.setIdMedia(idMedia);
        dueDate          = new DEDate(json.getString("dueDate"));
        type             = json.getString("type");
        isAnswerPosted   = json.getBoolean("isAnswerPosted");
        // Clearing first keeps a reload from duplicating questions. Each question gets this
        // document as owner, which is the link that DESurveyQuestion.isEnabled and
        // DESurveyOption.isEnabled follow back here.
        questions.clear();
        JSONArray array = json.getJSONArray("questions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json1 = array.getJSONObject(i);
            DESurveyQuestion question = new DESurveyQuestion();
            question.owner = this;
            question.load(json1);
            questions.add(question);
        }
    }

    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getAttachmentURL() {
        return attachmentURL;
    }
    public ArrayList<DESurveyQuestion> getQuestions() {
        return questions;
    }
    public boolean isAnswerPosted() { return isAnswerPosted; }
    public boolean isOverdue() {
        DEDate now = new DEDate(); // current date
        // do compare
        if (now.isAfter(dueDate)) {
            return true;
        }
        return false;
    }
    public long getIdSurveyDocument() { return idSurveyDocument; }

    public long getIdPost() { return idPost; }

    public void setIdPost(long idPost) { this.idPost = idPost; }

    public void setIsAnswerPosted(boolean isAnswerPosted) {
        this.isAnswerPosted = isAnswerPosted;
    }


    /**
     * A posted answer disables everything, and a survey stays enabled until it is overdue. In a
     * form that is not overdue, the first question itself is always enabled, matched by identity.
     * Everything else is enabled only while the first question's first option is selected. For
     * example, with option0 selected a later question returns true, and with only option1 selected
     * it returns false. The first question of a form must have at least two options, because both
     * get(0) and get(1) are read.
     */
    public boolean isEnabled(Object object) {
        if (isAnswerPosted) return false;
        if (type.equals("survey")) return !isOverdue();
        if (isOverdue()) return false;

        // answer is a FORM
        DESurveyQuestion question = null;

        if (questions.size() > 0) {
            question = questions.get(0);
        }
        // this assumes all form questions are no multiple choice
        if (question != null) {
            if (object == question) return true;

            DESurveyOption option0 = question.options.get(0);
            DESurveyOption option1 = question.options.get(1);

            // everything else is only enabled when the first option was selected
            if (option0.selected) return true;
        }
        return false;
    }


    /**
     * Checks every question without stopping early. An option question needs at least one selected
     * option, and a text question needs a non-null, non-empty answer. Any miss makes the result
     * false.
     */
    private boolean validateAllAnswered() {
        boolean result = true;
        for (DESurveyQuestion question : questions) {
            if (question.isOption()) {
                boolean questionWasAnswered = false;
                for (DESurveyOption option : question.options) {
                    if (option.selected) {
                        questionWasAnswered = true;
                    }
                }
                if (!questionWasAnswered) result = false;
            } else {
                String answerText = question.answer.answer;
                if ((answerText == null) || answerText.isEmpty()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * A survey passes only if every question is answered. A form passes when the first question's
     * second option is selected, with no further answers needed. It also passes when the first
     * option is selected and every question is answered, and it fails when neither option is
     * selected.
     */
    public boolean validate() {
        if (type.equals("survey")) {
            return validateAllAnswered();
        } else {
            // form
            // must have first question answered and that question is yes, should have all answered

            DESurveyQuestion question = questions.get(0);
            if (question != null) {
                DESurveyOption option0 = question.options.get(0);
                DESurveyOption option1 = question.options.get(1);
                if (option0 != null && option1 != null) {
                    if (option0.selected) {
                        // must validate all answered
                        return validateAllAnswered();
                    } else {
                        return option1.selected;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Each entry holds idSurveyQuestion plus either idSurveyOption or answer. Questions with no
     * selected option or an empty text are left out, so the array can be shorter than the question
     * list. If several options are selected, the last one's id overwrites the earlier ones.
     */
    public JSONArray getAnswersArray() throws JSONException {
        JSONArray array = new JSONArray();
        for (DESurveyQuestion question : questions) {
            JSONObject json = new JSONObject();
            json.put("idSurveyQuestion", question.idSurveyQuestion);
            boolean answerExists = false;
            if (question.isOption()) {
                // check for selected option
                for (DESurveyOption option : question.options) {
                    if (option.selected) {
                        json.put("idSurveyOption", option.idSurveyOption);
                        answerExists = true;
                    }
                }
            } else {
                // text answer
                String answer = question.answer.answer;
                if ((answer != null) && !answer.isEmpty()) {
                    json.put("answer", question.answer.answer);
                    answerExists = true;
                }
            }
            if (answerExists) {
                array.put(json);
            }
        }
        return array;
    }

    public String getType() {
        return type;
    }

    /**
     * An unposted item is labelled expired when the string form of dueDate sorts before the string
     * form of the current DEDate. Otherwise it is labelled with the due date formatted for the
     * locale. A posted item always gets the sent label.
     */
    public String getStatusText(Context context) {
        if (!isAnswerPosted) {
            DEDate nowDEDate = new DEDate();
            String dueDateStr = dueDate.toString();
            String nowDEDateStr = nowDEDate.toString();
            if (dueDateStr.compareTo(nowDEDateStr) < 0) {
                return context.getString(R.string.surveyAnswerExpired);
            } else {
                return context.getString(R.string.surveyAnswerTil) + " " + dueDate.getDateFormatLocale(context);
            }
        } else {
            return context.getString(R.string.surveyAnswerSent);
        }
    }

    public void putInImageView(ImageView view) {
        Activity activity = (Activity) view.getContext();
        if (image.getServiceStatus()== DEServiceStatus.UNKNOWN &&
                (!thumbnailURL.isEmpty())) {
            // The SD copy is tried first, and a download starts only when nothing was loaded.
            // EXCECUTING is set before doExecute so that later calls see a status other than
            // UNKNOWN and do not start another download. The view's context must be an Activity.
            image.loadHighResFromSD();

            if (!image.hasBitmap()) {
                DEServiceCallerURLImageGet servicePost = new DEServiceCallerURLImageGet(activity, image, thumbnailURL);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                servicePost.setTag((Object)this);
                servicePost.doExecute();
            }

        }
        // Until a bitmap exists, the attachment icon fills in. The status becomes COMPLETED only
        // when no download is running, which also stops later calls from trying again.
        if (!image.hasBitmap()) {
            image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_attachment));
            if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        view.setImageBitmap(image.getBitmapImage());
    }

}
