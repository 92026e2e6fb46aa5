/*
 * Lists the schools tied to the register code held in user preferences, logs the user into the one
 * tapped, and opens the screen that its confirmation flags call for. onCreate prepares the shared
 * schools list and login validator, then starts the school lookup. The lookup's success callback
 * fills the list, stores the schools in preferences and enables item clicks. A tap puts that
 * school's register code on the validator and runs it. onServiceFinish then shows an error alert
 * or a test-user notice, or goes straight to doCallNextScreen, which starts the target activity
 * and finishes this one.
 */
package com.zalrato.parents.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DEServiceGenericParents;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESelectSchoolView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    private ListView listViewSchool;
    private ArrayAdapter<School> adapter;
    private List<School> schools;
    private ProgressDialog progressDialog;
    private DELoginValidate loginValidate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setTheme(R.style.diary_Theme);
            // Must run before the lookup starts, since its callbacks add to schools and
            // onClickItem uses loginValidate.
            doInitFragments();

            setContentView(R.layout.view_select_school);
            listViewSchool = (ListView) findViewById(R.id.schoolList);
            // Rows become clickable only after onResponseOk installs its adapter and item
            // listener.
            getSchoolsForRegisterCode();
            listViewSchool.setAdapter(adapter);

            doInitControls();

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onCreate", e)).doReportBug();
            // Any exception during setup is reported through DEBug and shown as an
            // unexpected-error dialog rather than escaping onCreate.
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    public void getSchoolsForRegisterCode(){
        DEServiceGenericParents getSchools = new DEServiceGenericParents(this) {

            @Override
            public void onResponseOk(JSONObject data) throws Exception {
                // Expects the response to carry a "data" array whose objects have name,
                // registerCode and schemaName.
                JSONArray schoolsData = data.getJSONArray("data");
                List<com.zalrato.common.models.School> loginSchools = new ArrayList<>();

                for (int i = 0; i < schoolsData.length(); i++) {
                    JSONSafe jSchool = new JSONSafe(schoolsData.getJSONObject(i));
                    // Each school goes into two lists: the display list that backs the adapter and
                    // onClickItem, and a fuller list with schemaName that is saved to preferences.
                    schools.add(new School(jSchool.getString("name"), jSchool.getString("registerCode")));
                    loginSchools.add(new com.zalrato.common.models.School(jSchool.getString("name"), jSchool.getString("registerCode"), jSchool.getString("schemaName")));
                }
                DEUserPreferences.setSchools(activity, loginSchools);
                // The adapter wraps schools itself, so a tapped row's position is its index in
                // schools, which onClickItem relies on.
                adapter = new ArrayAdapter<School>(activity, android.R.layout.simple_list_item_1, schools);

                listViewSchool.setAdapter(adapter);

                listViewSchool.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onClickItem(position);
                    }
                });

            }

            @Override
            public void fillServiceParameters() throws JSONException {
                // Calls getSchoolsFromRegisterCode on the login e-mail service at the gateway,
                // sending the register code stored in preferences.
                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService";
                this.serviceClassName = "loginEmailService";
                this.serviceMethodName = "getSchoolsFromRegisterCode";
                this.serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(activity));
            }

            @Override
            public void onResponseError(DEServiceError error) {
                // After the base error handling, any failed lookup shows the incorrect-token
                // message.
                super.onResponseError(error);
                Toast toast = Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT);
                toast.show();
            }
        };

        getSchools.doExecute();
    }

    /**
     * Login defaults are reset before the chosen school's register code is set, then validation
     * runs; its result arrives in onServiceFinish.
     */
    public void onClickItem(int position){
        DELogin.resetDefaults(this);
        loginValidate.getLogin().setRegisterCode(schools.get(position).getRegisterCode());
        loginValidate.doExecute();
    }

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {

    }

    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {

    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        try {
            // Only login validation results are handled; any other caller reaching this callback
            // is ignored.
            if (serviceCaller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) serviceCaller;
                if (!loginValidate.getLogin().getServiceResponse().isResponseOk()) {
                    // An alert whose button does nothing, leaving the user on this screen, is
                    // shown only when the error code is not ER80 and the error is internal; any
                    // other failure ends here with nothing shown.
                    if (!loginValidate.getServiceResponse().getServiceError().getCode().equals("ER80")) {
                        if (loginValidate.getLogin().getServiceResponse().getServiceError().isInternalError()) {
                            DEWindowHelper.showDialogAlert(this, loginValidate.getLogin().getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            return;
                        }
                    }
                } else {
                    // Test users must dismiss a notice before moving on, so doCallNextScreen runs
                    // from the dialog button; everyone else gets a short toast and moves on at
                    // once.
                    if (DELogin.isTestUser(loginValidate.getRegisterCode())) {
                        DEWindowHelper.showDialogAlert(this, getString(R.string.msg_test_user_connected),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try {
                                            doCallNextScreen();
                                        } catch (Exception e) {
                                            (new DEBug(getClass().getSimpleName(), "onServiceFinish", e)).doReportBug();
                                            DEWindowHelper.showDialogUnexpectedError(DESelectSchoolView.this, e);
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
                        doCallNextScreen();
                    }
                }
            }
        } catch (Exception e){
            (new DEBug(getClass().getSimpleName(), "onServiceFinish", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Does nothing when the login or its confirmation is null. A non-empty school name from the
     * confirmation is saved to preferences. The first true flag then picks the target, in the
     * order enrollment, responsible, student, with the main menu as fallback. For example,
     * enrollment false with responsible and student both true opens DEResponsibleView with
     * TAG_RESPONSIBLE_CONFIRM_ID set.
     */
    public void doCallNextScreen() {
        Intent intent;

        DELogin login = loginValidate.getLogin();
        if (login == null) {
            return;
        }
        DEConfirmation confirmation = login.getConfirmation();
        if (confirmation == null) {
            return;
        }

        intent = new Intent();

        if (confirmation.getSchoolName() != null && ! confirmation.getSchoolName().equals("")) {
            DEUserPreferences.setSchoolName(this, confirmation.getSchoolName());
        }

        if (confirmation.isConfirmEnrollment()) {
            intent.setClass(this, DEEnrollmentDisplayView.class);
            intent.putExtra("TAG_ENROLLMENT_ACCEPT_ID", true);
        } else
        if (confirmation.isConfirmResponsible()) {
            intent.putExtra("TAG_RESPONSIBLE_CONFIRM_ID", true);
            intent.setClass(this, DEResponsibleView.class);
        } else
        if (confirmation.isConfirmStudent()) {
            intent.putExtra("TAG_STUDENT_CONFIRM_ID", true);
            intent.setClass(this, DEStudentView.class);
        } else {
            intent.setClass(this, DEMainMenu.class);
        }
        startActivity(intent);
        // The caller gets RESULT_OK and this activity is finished, so going back from the next
        // screen does not return to the school list.
        setResult(RESULT_OK);
        finish();
    }

    private void doInitFragments() throws Exception {
        schools = new ArrayList<>();
        // This starting adapter wraps its own empty list rather than schools.
        adapter = new ArrayAdapter<School>(this,
                android.R.layout.simple_list_item_1, new ArrayList<School>());
        loginValidate = new DELoginValidate(this);

    }

    private void doInitControls() throws Exception {
        progressDialog = new ProgressDialog(this);
        // The progress dialog cannot be dismissed by the user.
        progressDialog.setCancelable(false);

        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.reportCard_header_background));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());

            // Ajusta o padding do toolbar para acomodar a StatusBar
            v.setPadding(0, statusBarInsets.top, 0, 0);

            // Ajusta a altura do toolbar para considerar a altura da StatusBar
            float statusBarHeight = statusBarInsets.top;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // For example, a 24 px status bar inset at density 2.0 gives 24 + 112 = 136 px, the 56
            // dp bar plus the inset.
            layoutParams.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(layoutParams);

            // Retorna os insets originais
            return insets;
        });
    }

    /**
     * Row model for the display list; ArrayAdapter with simple_list_item_1 renders each row
     * through toString.
     */
    private class School{
        private String name;
        private String registerCode;

        public School(String name, String registerCode) {
            this.name = name;
            this.registerCode = registerCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRegisterCode() {
            return registerCode;
        }

        public void setRegisterCode(String registerCode) {
            this.registerCode = registerCode;
        }

        @Override
        public String toString() {
            // A school named North with code 42 shows as "North / 42".
            return this.name + " / " + this.registerCode;
        }
    }
}
