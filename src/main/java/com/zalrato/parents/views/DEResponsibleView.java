/*
 * Loads the responsible's data from the "responsible" service, shows it in text fields, a kinship
 * spinner and an image component, and sends it back with an optional new picture. onCreate reads
 * the confirm flag and the saved menu update settings, binds the controls and starts the load. The
 * loader's own onServiceFinished stores the response in responsibleData, kinshipName and the two
 * lists, and the activity's onServiceFinish then shows them. Saving goes through a
 * DEServiceCallerImageSet, and the shared callbacks tell the two calls apart by comparing with
 * responsibleLoader or checking the caller type.
 */
package com.zalrato.parents.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEImageComponent;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DEDataMaintainList;
import com.zalrato.parents.models.DEKinshipList;
import com.zalrato.parents.controlers.DEMenuUpdatesLoader;
import com.zalrato.parents.models.DEMenuUpdates;

import org.json.JSONObject;

/**
 * Shows and saves the responsible's own data (responsible.getResponsibleData /
 * responsible.setResponsibleData). Opened with TAG_RESPONSIBLE_CONFIRM_ID true it is the
 * confirmation step after login and moves on to the students' confirmation or the main menu.
 */
public class DEResponsibleView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    /**
     * Intent extra key. When true it changes the theme, title and save label, hides the up button,
     * and makes a successful save start the next screen before finishing.
     */
    public static final String RESPONSIBLE_CONFIRM_ID_TAG = "TAG_RESPONSIBLE_CONFIRM_ID";

    /**
     * Camera request of DEImageComponent.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1011;

    /**
     * Set once in onCreate from the intent extra, and read by the theme, the toolbar, the save
     * button and the save callback.
     */
    private boolean isConfirmView;
    /**
     * Copied from menuUpdates each time the data is shown. When false, the fields are disabled and
     * saving skips validation.
     */
    private boolean isDataEditable;
    /**
     * Set only by a camera result with RESULT_OK and cleared on every display, so the picture is
     * sent only after a new capture.
     */
    private boolean isPictureChanged;
    /**
     * This default is replaced in onCreate by the saved settings, before any control reads it.
     */
    private DEMenuUpdates menuUpdates = new DEMenuUpdates();

    private final DEKinshipList kinshipList = new DEKinshipList();
    /**
     * Created in onCreate because it needs the activity. The loader fills it and each save
     * serializes it into "dataMaintain".
     */
    private DEDataMaintainList dataMaintainList;
    /**
     * Stays empty until a load succeeds. It is also the kinship that is sent when the spinner has
     * no selected item.
     */
    private String kinshipName = "";
    /**
     * Replaced by the "data" object of a successful load. doShowResponsible reads its fields with
     * empty-string defaults.
     */
    private JSONObject responsibleData = new JSONObject();

    /**
     * Held so the callbacks and the timeout retry can tell a load from a save by reference. Each
     * load replaces it.
     */
    private DEServiceCaller responsibleLoader;

    /**
     * Not cancelable, and shown only while a save call runs.
     */
    private ProgressDialog progressDialog;
    private DEImageComponent imageComponent;
    private EditText editTextName;
    private Spinner spinnerKinship;
    private EditText editTextEmail;
    private EditText editTextPhone;
    private EditText editTextCPF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            isConfirmView = getIntent().getBooleanExtra(RESPONSIBLE_CONFIRM_ID_TAG, false);
            // The theme is set before setContentView, so the layout is inflated with the chosen
            // style.
            setTheme(isConfirmView ? R.style.diary_Theme : R.style.prefActivity_Theme);
            setContentView(R.layout.view_responsible);

            // Read before doInitControls, because the request text, the toolbar behaviour and the
            // later validation depend on these settings.
            menuUpdates = DEMenuUpdatesLoader.getSavedMenuUpdates(this);
            dataMaintainList = new DEDataMaintainList(this);
            // Controls are bound before the load starts, because the finish callback writes into
            // them.
            doInitControls();
            doLoadResponsible();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the image component. Only the camera request with RESULT_OK
        // marks the picture as changed, so a cancelled capture leaves the picture unsent.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            imageComponent.setOnActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
                isPictureChanged = true;
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {
            // Only a save shows the dialog. A load shows the inline responsibleProgress view
            // instead.
            if (caller instanceof DEServiceCallerImageSet) {
                progressDialog.setMessage(getString(R.string.viewsA_msg_saving));
                progressDialog.show();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceStart", e).doReportBug();
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            // Both indicators are hidden, because either call may be the one that timed out.
            progressDialog.dismiss();
            findViewById(R.id.responsibleProgress).setVisibility(View.GONE);

            DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry repeats the same kind of call. The other button closes the screen only
                    // for a failed load, so after a failed save the user keeps what was typed.
                    if (caller == responsibleLoader)
                        doLoadResponsible();
                    else
                        doSaveResponsible();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (caller == responsibleLoader)
                        finish();
                }
            });
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if (caller == responsibleLoader) {
                findViewById(R.id.responsibleProgress).setVisibility(View.GONE);
                // If the load fails there is nothing to edit, so acknowledging the mapped error
                // closes the screen.
                if (caller.getServiceResponse().isResponseOk()) {
                    doShowResponsible();
                } else {
                    DEWindowHelper.showDialogAlert(this, caller.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            } else if (caller instanceof DEServiceCallerImageSet) {
                progressDialog.dismiss();
                if (caller.getServiceResponse().isResponseOk()) {
                    Toast.makeText(this, R.string.viewsA_msg_saved, Toast.LENGTH_SHORT).show();
                    if (isConfirmView)
                        doCallNextScreen();
                    // This also runs after doCallNextScreen in confirm mode, so going back does
                    // not return to this screen.
                    finish();
                } else {
                    // The empty listener keeps the screen open after a failed save, so the user
                    // can correct the data and press save again.
                    DEWindowHelper.showDialogAlert(this, caller.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void doInitControls() throws Exception {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(isConfirmView ? R.string.viewsA_responsible_confirm_title : R.string.viewsA_responsible_title);
        setSupportActionBar(toolbar);
        // In confirm mode there is no up button, so the screen can be left only through the save
        // flow or system navigation.
        if (getSupportActionBar() != null && !isConfirmView) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        imageComponent = findViewById(R.id.responsibleImage);
        editTextName = findViewById(R.id.responsibleName);
        spinnerKinship = findViewById(R.id.responsibleKinship);
        editTextEmail = findViewById(R.id.responsibleEmail);
        editTextPhone = findViewById(R.id.responsiblePhone);
        editTextCPF = findViewById(R.id.responsibleCPF);

        // The request text is shown only when a contact data update is required, its type is not
        // "student", and the text is not empty.
        if (menuUpdates.isContactDataUpdateRequired() && !"student".equals(menuUpdates.getDataUpdateType())
                && !menuUpdates.getRequesDatatUpdateText().isEmpty()) {
            TextView requestText = findViewById(R.id.responsibleRequestText);
            requestText.setText(menuUpdates.getRequesDatatUpdateText());
            requestText.setVisibility(View.VISIBLE);
        }

        Button saveButton = findViewById(R.id.responsibleSaveButton);
        saveButton.setText(isConfirmView ? R.string.viewsA_confirm : R.string.viewsA_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveResponsible();
            }
        });
    }

    private void doLoadResponsible() {
        findViewById(R.id.responsibleProgress).setVisibility(View.VISIBLE);

        // A new caller is built on every load, including timeout retries, and stored for the
        // reference checks in the callbacks.
        responsibleLoader = new DEServiceCaller(this, "responsible", "getResponsibleData") {
            @Override
            public JSONObject getInputServiceParameter() throws Exception {
                JSONObject parameters = new JSONObject();
                parameters.put("registerCode", getRegisterCode());
                return parameters;
            }

            @Override
            public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
                if (serviceResponse.isResponseOk()) {
                    // getJSONObject throws if "data" is missing, whereas the other keys use opt
                    // methods and fall back to empty values or null.
                    responsibleData = jsonResult.getJSONObject("data");
                    kinshipName = responsibleData.optString("kinshipName", "");
                    kinshipList.load(responsibleData.optJSONArray("kinships"));
                    dataMaintainList.load(responsibleData.optJSONArray("dataMaintain"));
                }
            }
        };
        responsibleLoader.doExecute();
    }

    private void doShowResponsible() throws Exception {
        isDataEditable = menuUpdates.isEnableResponsibleDataMaintain();

        editTextName.setText(responsibleData.optString("name", ""));
        editTextEmail.setText(responsibleData.optString("email", ""));
        editTextPhone.setText(responsibleData.optString("phone", ""));
        editTextCPF.setText(responsibleData.optString("cpf", ""));

        // A loaded kinship that is not among the options is added. For example, "Tutor" with
        // options ["Mother", "Father"] becomes the third entry, and indexOf gives 2.
        if (!kinshipName.isEmpty() && !kinshipList.getList().contains(kinshipName))
            kinshipList.add(kinshipName);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kinshipList.getList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKinship.setAdapter(adapter);
        // When kinshipName is empty and not an option, indexOf returns -1. Math.max clamps it to
        // 0, so the first option is selected.
        spinnerKinship.setSelection(Math.max(0, kinshipList.getList().indexOf(kinshipName)));

        editTextName.setEnabled(isDataEditable);
        spinnerKinship.setEnabled(isDataEditable);
        editTextEmail.setEnabled(isDataEditable);
        editTextPhone.setEnabled(isDataEditable);
        editTextCPF.setEnabled(isDataEditable);

        // The flag is cleared on each display, so a reload cannot resend an earlier capture.
        isPictureChanged = false;
        // The last argument is the negation of isEnableResponsiblePictureMaintain.
        imageComponent.doInitComponent(this, "responsible", "getResponsibleImage", !menuUpdates.isEnableResponsiblePictureMaintain());
        imageComponent.doLoadImageService();

        findViewById(R.id.responsibleContent).setVisibility(View.VISIBLE);
    }

    /**
     * The checks run in order and stop at the first failure, setting the error only on that field.
     * Name is always required, while phone and CPF are required only by the menu settings.
     */
    private boolean isDataValid() {
        String email = editTextEmail.getText().toString().trim();

        if (editTextName.getText().toString().trim().isEmpty()) {
            editTextName.setError(getString(R.string.viewsA_msg_field_required));
            return false;
        }
        // An empty email fails only when email is required. A non-empty one must pass
        // validateEmail either way. For example, "a@" fails as invalid even when email is
        // optional.
        if (email.isEmpty() ? menuUpdates.isRequestDataIsEmailRequired() : !DELoginEmailRegisterView.validateEmail(email)) {
            editTextEmail.setError(getString(email.isEmpty() ? R.string.viewsA_msg_field_required : R.string.login_email_msg_invalid_email));
            return false;
        }
        if (menuUpdates.isRequestDataIsPhoneRequired() && editTextPhone.getText().toString().trim().isEmpty()) {
            editTextPhone.setError(getString(R.string.viewsA_msg_field_required));
            return false;
        }
        if (menuUpdates.isRequestDataIsCPFRequired() && editTextCPF.getText().toString().trim().isEmpty()) {
            editTextCPF.setError(getString(R.string.viewsA_msg_field_required));
            return false;
        }
        return true;
    }

    private void doSaveResponsible() {
        // Validation is skipped when the fields are disabled, since they then hold the loaded
        // values unchanged.
        if (isDataEditable && !isDataValid())
            return;

        // The image and the spinner item are read now, when save is pressed, and captured for the
        // request. The image is null when no new picture was taken.
        final DEImage image = isPictureChanged ? imageComponent.getImage() : null;
        final Object kinship = spinnerKinship.getSelectedItem();

        new DEServiceCallerImageSet(this, "responsible", "setResponsibleData") {
            @Override
            public DEImage getImage() {
                return image;
            }

            @Override
            public JSONObject getInputServiceParameter() throws Exception {
                JSONObject data = new JSONObject();
                data.put("name", editTextName.getText().toString().trim());
                // The loaded kinshipName is used when the spinner has no selected item.
                data.put("kinshipName", kinship == null ? kinshipName : kinship.toString());
                data.put("email", editTextEmail.getText().toString().trim());
                data.put("phone", editTextPhone.getText().toString().trim());
                data.put("cpf", editTextCPF.getText().toString().trim());
                // Every save marks the data as confirmed, in both modes.
                data.put("isConfirmed", true);
                data.put("dataMaintain", dataMaintainList.save());

                JSONObject parameters = new JSONObject();
                parameters.put("registerCode", getRegisterCode());
                parameters.put("data", data);
                return parameters;
            }

            @Override
            public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
            }
        }.doExecute();
    }

    /**
     * Same order as DEEnrollmentDisplayView.doCallNextScreen: the students' confirmation if it is
     * pending, otherwise the main menu.
     */
    private void doCallNextScreen() throws Exception {
        DEConfirmation confirmation = new DEConfirmation(this);
        Intent intent = new Intent();

        // DEConfirmation decides whether the student confirmation is still pending. Otherwise
        // buildMainMenuIntent fills the same intent.
        if (confirmation.isConfirmStudent()) {
            intent.putExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, true);
            intent.setClass(this, DEStudentView.class);
        } else {
            DEMainMenu.buildMainMenuIntent(this, intent);
        }

        startActivity(intent);
    }
}
