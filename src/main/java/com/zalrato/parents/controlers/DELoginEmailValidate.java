/*
 * Handles parent sign-in in three ways. The first is the inherited service call to
 * "responsible/login", which sends the register code, the Google credentials and the push tokens.
 * The second is doExecuteLoginEmail, an email and password login. The third is registerNewLogin,
 * which creates a new email account. Both login paths copy feature flags from the reply into
 * DELogin and post a DEConfirmation. The email login also saves the returned register code and
 * opens the next screen based on the confirmation. Registration opens the main menu directly. The
 * caller fills getLoginEmail before either email call, because their parameters are read from it.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DELoginEmail;
import com.zalrato.parents.models.DELoginEmailRegister;
import com.zalrato.parents.views.DEEnrollmentDisplayView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEResponsibleView;
import com.zalrato.parents.views.DEStudentView;

import org.json.JSONException;
import org.json.JSONObject;

public class DELoginEmailValidate extends DEServiceCaller {

    /**
     * Holds the register code, the Google credentials and the confirmation shared by the login
     * paths and the navigation helpers.
     */
    private final DELogin login = new DELogin();

    private final DELoginEmail loginEmail = new DELoginEmail();

    private DELoginEmailRegister loginEmailRegister = new DELoginEmailRegister();

    /**
     * This class's own field, which hides the inherited activity field. Every method here reads
     * this one.
     */
    private final Activity activity;

    public DELoginEmailValidate(Activity activity) {
        super(activity, "responsible", "login");
        this.activity = activity;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject result = new JSONObject();

        // Falls back to the base caller's register code when the model has none, and sends the key
        // only when it is non-empty.
        if (login.getRegisterCode().isEmpty()) {
            login.setRegisterCode(getRegisterCode());
        }

        if (!login.getRegisterCode().isEmpty()) {
            result.put("registerCode", login.getRegisterCode());
        }

        // The Google token and email are each sent only when non-empty.
        if (!login.getGoogleToken().isEmpty()) {
            result.put("googleToken", login.getGoogleToken());
        }

        if (!login.getGoogleEmail().isEmpty()) {
            result.put("googleEmail", login.getGoogleEmail());
        }

        // The device type and current token are always sent, even when the token-removal key is
        // added.
        result.put("pushDeviceType", DELogin.getDeviceType());

        // The old messaging token is sent for removal only when it is non-empty and differs from
        // the current messaging token.
        String oldDeviceToken = DEUserPreferences.getOldMessagingToken(activity);
        if (oldDeviceToken != null &&
                !oldDeviceToken.equals("") &&
                !oldDeviceToken.equals(DEUserPreferences.getMessagingToken(activity))) {
            result.put("removeOldDeviceToken", oldDeviceToken);
        }

        result.put("pushDeviceToken", DEUserPreferences.getMessagingToken(activity));

        return result;

    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
        // The response is recorded on the model before the status check, so callers can inspect a
        // failure through getLogin.
        login.setServiceResponse(serviceResponse);

        if (serviceResponse.isResponseOk()) {
            JSONSafe jsonSafe = new JSONSafe(jsonResult.getJSONObject("data"));
            // The model's register code is replaced only when the reply includes one.
            if (jsonSafe.has("registerCode")) {
                login.setRegisterCode(jsonSafe.getString("registerCode"));
            }
            DELogin.setSplashTextEnabled(activity, jsonSafe.getBoolean("isSplashTextEnabled"));
            DELogin.setTimelineEnabled(activity, jsonSafe.getBoolean("isTimelineEnabled"));
            DELogin.setArrivingEnabled(activity, jsonSafe.getBoolean("isArrivingAtSchoolEnabled"));
            DELogin.setFinancialMuralFeed(activity, jsonSafe.getBoolean("financialMuralFeed"));


            // The confirmation is built from the same data object as the flags and posted right
            // away.
            login.setConfirmation(new DEConfirmation(jsonSafe));
            login.getConfirmation().doPost(activity);
        }

    }

    public DELogin getLogin() {
        return login;
    }

    public DELoginEmail getLoginEmail() {
        return loginEmail;
    }

    /**
     * Runs an email and password login through an anonymous DEServiceGenericParents.
     * fillServiceParameters sets the endpoint and the parameters, onResponseOk stores the session
     * and navigates, and onResponseError shows a toast.
     */
    public void doExecuteLoginEmail() {

        new DEServiceGenericParents(activity) {

            @Override
            public void onResponseOk(JSONObject jsonResult) throws Exception {

                JSONSafe jsonSafe = new JSONSafe(jsonResult.getJSONObject("data"));
                if (jsonSafe.has("registerCode")) {
                    login.setRegisterCode(jsonSafe.getString("registerCode"));
                }

                // The returned code is pushed into this caller and into preferences, so later
                // requests use it.
                setRegisterCode(login.getRegisterCode());
                DEUserPreferences.setRegisterCode(activity, login.getRegisterCode());

                // The no-commit preference follows whether the new register code counts as a test
                // user.
                DEUserPreferences.setNoCommit(activity, DELogin.isTestUser(login.getRegisterCode()));

                DELogin.setSplashTextEnabled(activity, jsonSafe.getBoolean("isSplashTextEnabled"));
                DELogin.setTimelineEnabled(activity, jsonSafe.getBoolean("isTimelineEnabled"));
                DELogin.setArrivingEnabled(activity, jsonSafe.getBoolean("isArrivingAtSchoolEnabled"));
                DELogin.setFinancialMuralFeed(activity, jsonSafe.getBoolean("financialMuralFeed"));


                login.setConfirmation(new DEConfirmation(jsonSafe));
                login.getConfirmation().doPost(activity);

                // Navigation happens only after the flags are stored and the confirmation is
                // posted.
                doCallNextScreen(activity);
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService";
                this.serviceClassName = "loginEmailService";
                this.serviceMethodName = "login";
                this.serviceParameters.put("email", loginEmail.getEmail());
                this.serviceParameters.put("password", loginEmail.getPassword());
                // A fixed register code is sent instead of the stored one. The real code is taken
                // from the reply.
                this.serviceParameters.put("registerCode", "AAA0000");
                this.serviceParameters.put("reuseDeviceJWT", true);
            }

            @Override
            public void onResponseError(DEServiceError serviceError) {

                // Every error, whatever its cause, ends with the invalid-register-code message
                // after the base handling.
                super.onResponseError(serviceError);
                Toast.makeText(activity, R.string.msg_register_code_invalid, Toast.LENGTH_SHORT).show();
            }
        }.doExecute();

    }

    /**
     * Picks the screen by confirmation flags in priority order: enrollment, then responsible, then
     * student, else the main menu. If both enrollment and responsible are flagged, the enrollment
     * view opens. Nothing happens when there is no confirmation.
     */
    private void doCallNextScreen(Activity activity) throws Exception {

        DELogin l = getLogin();

        if (l != null) {

            DEConfirmation conf = l.getConfirmation();

            if (conf != null) {
                Intent intent = new Intent();
                // The school name is saved only when it is non-null and non-empty, so an empty
                // value keeps the stored name.
                if (conf.getSchoolName() != null) {
                    if (!conf.getSchoolName().equals("")) {
                        DEUserPreferences.setSchoolName(activity, conf.getSchoolName());
                    }
                }

                if (conf.isConfirmEnrollment()) {
                    intent.setClass(activity, DEEnrollmentDisplayView.class);
                    intent.putExtra("TAG_ENROLLMENT_ACCEPT_ID", true);
                } else if (conf.isConfirmResponsible()) {
                    intent.putExtra("TAG_RESPONSIBLE_CONFIRM_ID", true);
                    intent.setClass(activity, DEResponsibleView.class);
                } else if (conf.isConfirmStudent()) {
                    intent.putExtra("TAG_STUDENT_CONFIRM_ID", true);
                    intent.setClass(activity, DEStudentView.class);
                } else {
                    DEMainMenu.buildMainMenuIntent(activity, intent);
                }

                activity.startActivity(intent);

                // Finishing removes the login screen, so going back does not return to it.
                activity.finish();

                Toast.makeText(activity, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the main menu with no confirmation check.
     */
    private void doCallTokenScreen(Activity activity) throws Exception {

        DELogin l = getLogin();

        if (l != null) {
            Intent intent = new Intent();
            DEMainMenu.buildMainMenuIntent(activity, intent);

            activity.startActivity(intent);

            activity.finish();
        }
    }

    public DELoginEmailRegister getLoginEmailRegister() {
        return loginEmailRegister;
    }

    public void setLoginEmailRegister(DELoginEmailRegister loginEmailRegister) {
        this.loginEmailRegister = loginEmailRegister;
    }

    /**
     * Registers a new account with the email and password from getLoginEmail. On success it opens
     * the main menu.
     */
    public void registerNewLogin() {

        new DEServiceGenericParents(activity) {

            @Override
            public void onResponseOk(JSONObject jsonResult) throws Exception {

                new JSONSafe(jsonResult.getJSONObject("data"));

                doCallTokenScreen(activity);
            }

            @Override
            public void fillServiceParameters() throws JSONException {

                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService";
                this.serviceClassName = "loginEmailService";
                this.serviceMethodName = "registerNewUser";
                this.serviceParameters.put("email", loginEmail.getEmail());
                this.serviceParameters.put("password", loginEmail.getPassword());
            }

            @Override
            public void onResponseError(DEServiceError serviceError) {

                // Registration errors show the same message as login errors.
                super.onResponseError(serviceError);
                Toast.makeText(activity, R.string.msg_register_code_invalid, Toast.LENGTH_SHORT).show();
            }

        }.doExecute();

    }

}
