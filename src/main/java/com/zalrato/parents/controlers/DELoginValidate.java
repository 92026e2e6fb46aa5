/*
 * Drives login for the parents app against the login e-mail service in two ways: through the
 * inherited service-caller hooks (getServiceAddress, getInputServiceParameter, onServiceFinished),
 * and through e-mail flows that each build an anonymous DEServiceGenericParents, fill its
 * parameters, run it and react to the reply. The instance fields hold the models the screens fill
 * (login, e-mail, register, token, forgot-password, join), and each flow reads one of them when it
 * fills its parameters, so a caller sets the matching model before calling the flow. A successful
 * login copies flags from the reply's "data" object into preferences through DELogin and
 * DEUserPreferences, posts the confirmation, and then routes to enrollment, responsible or student
 * confirmation, or to the main menu. Register and join end by copying credentials into loginEmail
 * and running the e-mail login, while the token and new-password flows return to the login screen.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.models.PushMessage;
import com.zalrato.common.models.School;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DELoginEmail;
import com.zalrato.parents.models.DELoginEmailForgotPassword;
import com.zalrato.parents.models.DELoginEmailJoin;
import com.zalrato.parents.models.DELoginEmailRegister;
import com.zalrato.parents.models.DELoginEmailToken;
import com.zalrato.parents.views.DEEnrollmentDisplayView;
import com.zalrato.parents.views.DELoginEmailForgotPasswordView;
import com.zalrato.parents.views.DELoginEmailJoinView;
import com.zalrato.parents.views.DELoginEmailRegisterView;
import com.zalrato.parents.views.DELoginEmailTokenView;
import com.zalrato.parents.views.DELoginEmailView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEResponsibleView;
import com.zalrato.parents.views.DEStudentView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login validation and e-mail login flows.
 *
 */

public class DELoginValidate extends DEServiceCaller {
	/**
	 * Login model. getInputServiceParameter reads its register code, Google token and Google
	 * e-mail, and onServiceFinished stores the service response and the confirmation in it.
	 * doCallNextScreen reads that confirmation to choose the next screen.
	 */
	private final DELogin login = new DELogin();

    /**
     * Credentials that doExecuteLoginEmail reads when it fills its parameters. registerToLogin and
     * joinToLogin overwrite its e-mail and password before they run that login. The field is
     * final, so screens change its contents rather than replace it.
     */
    private final DELoginEmail loginEmail = new DELoginEmail();

    /**
     * Register model, replaceable through its setter. registerNewLogin sends its fields, and
     * doCallTokenScreen and doCallJoinScreen copy from it, so it must hold the entered data before
     * those run.
     */
    private DELoginEmailRegister loginEmailRegister = new DELoginEmailRegister();

    /**
     * Token model. doValidateToken sends its e-mail, register code and token, and
     * doCallTokenScreen fills it before handing it to the token screen.
     */
    private DELoginEmailToken loginEmailToken = new DELoginEmailToken();

    /**
     * Shared by forgotPassword, which sends its e-mail and stores the returned register code, and
     * by saveNewPassword, which sends e-mail, token, new password and that register code. The same
     * instance is passed to the forgot-password screen.
     */
    private DELoginEmailForgotPassword loginEmailForgotPassword = new DELoginEmailForgotPassword();

    /**
     * joinLogin sends its e-mail, password and register code, and joinToLogin copies its
     * credentials into loginEmail.
     */
    private DELoginEmailJoin loginEmailJoin = new DELoginEmailJoin();

    private List<String> schools = new ArrayList<>();

    /**
     * False by default. When it is true, onServiceFinished opens the main menu and then the
     * push-message view after a successful login; when it is false, that method opens no screen.
     */
    private boolean isChangeLogin = false;

    /**
     * Default push message. When a change of login succeeds, onServiceFinished uses its command as
     * an activity class name under the app's package and sends its channel id as an extra.
     */
    private PushMessage pushMessage = new PushMessage("", "", "DEMainMenu", 0);
    
    /**
     * The screen the flows run from. It is the context for preferences, it starts the next
     * activity, and most flows finish it when they move on.
     */
    final private Activity activity;

    public DELoginValidate(Activity activity) {
        // Hands the activity and two fixed service names to the inherited caller, whose request
        // this class shapes through the overridden hooks below.
        super(activity, "loginEmailService", "responsibleToJWT");
        this.activity = activity;
    }

    // *********************************************************************************
    //
    // Get / Set / fills.
    //
    // *********************************************************************************

    @Override
    protected String getServiceAddress() {
        // The address is rebuilt from the gateway base on every call, so a changed base address
        // applies to the next request.
        return DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // The request object is built fresh on each call, so values left out are simply absent
        // rather than stale.
        JSONObject inputServiceParameters = new JSONObject();

        // An empty register code in the login model is first filled from the inherited caller's
        // stored code, so the check below sees either source.
        if (login.getRegisterCode().isEmpty())
            login.setRegisterCode(getRegisterCode());

        // Empty values are left out of the request instead of being sent as empty strings. For
        // example, with no Google sign-in only the register code, when present, and the device
        // fields go out.
        if (!login.getRegisterCode().isEmpty())
            inputServiceParameters.put("registerCode", login.getRegisterCode());
        if (!login.getGoogleToken().isEmpty())
            inputServiceParameters.put("googleToken", login.getGoogleToken());
        if (!login.getGoogleEmail().isEmpty())
            inputServiceParameters.put("googleEmail", login.getGoogleEmail());
        // Sent on every call, together with the device type from DELogin.
        inputServiceParameters.put("reuseDeviceJWT", true);
        inputServiceParameters.put("pushDeviceType", DELogin.getDeviceType());
        String oldToken = DEUserPreferences.getOldMessagingToken(activity);
        String token = DEUserPreferences.getMessagingToken(activity);
        // The old messaging token is sent for removal only when it is non-null, non-empty and
        // different from the current token. If both tokens hold the same value, nothing is
        // removed.
        if (oldToken != null && !oldToken.isEmpty() && !oldToken.equals(token) ) {
            inputServiceParameters.put("removeOldDeviceToken", oldToken);
        }
        inputServiceParameters.put("pushDeviceToken", token);

        return inputServiceParameters;
    }

    /**
     * Get service response, store the login data and, when changing login, open the main menu.
     */
    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject serviceOutputParameters) throws Exception {
        // The response is stored even when it is not ok, so callers can read the outcome from the
        // login model.
        login.setServiceResponse(serviceResponse);
        if (serviceResponse.isResponseOk()) {
            // All later values come from the reply's "data" object. JSONObject.getJSONObject
            // throws when that key is missing, which ends the method before anything is saved.
            JSONSafe jsonOutputParameters = new JSONSafe(serviceOutputParameters.getJSONObject("data"));

            // A register code in the reply replaces the one that was sent; without it, the model
            // keeps its own.
            if (jsonOutputParameters.has("registerCode")) {
                login.setRegisterCode(jsonOutputParameters.getString("registerCode"));
            }

            // After the returned code is taken, a fixed value overwrites the register code held by
            // the inherited caller and by preferences, and the old-token preference is emptied.
            setRegisterCode("deprecated");
            DEUserPreferences.setString(activity, DEUserPreferences.PREF_OLD_TOKEN, "");
            DEUserPreferences.setRegisterCode(activity, "deprecated");

            // This path turns the no-commit flag off for every login, unlike the e-mail paths,
            // which derive it from DELogin.isTestUser.
            DEUserPreferences.setNoCommit(activity, false);

            // These keys are copied into preferences one by one. The same block appears in
            // saveLoginData and in doExecuteLoginEmail, so a new flag has to be added in all three
            // places.
            DELogin.setSplashTextEnabled(activity, jsonOutputParameters.getBoolean("isSplashTextEnabled"));
            DELogin.setTimelineEnabled(activity, jsonOutputParameters.getBoolean("isTimelineEnabled"));
            DELogin.setArrivingEnabled(activity, jsonOutputParameters.getBoolean("isArrivingAtSchoolEnabled"));
            
            DELogin.setFinancialMuralFeed(activity, jsonOutputParameters.getBoolean("financialMuralFeed"));
            
            DELogin.setIsMultipleLogin(activity, jsonOutputParameters.getBoolean("isMultipleLogin"));
            DELogin.setSchemaName(activity, jsonOutputParameters.getString("schemaName"));
            DELogin.setIdSchemaMapping(activity, jsonOutputParameters.getInt("idSchema"));
            // new layout for schools theme
            String layoutTheme = jsonOutputParameters.has("layoutTheme") ? jsonOutputParameters.getString("layoutTheme") : "default";
            // A reply without the key still sets a theme, "default".
            DELogin.setLayoutTheme(activity, layoutTheme);

            // The confirmation is built from the whole data object and posted at once.
            // doCallNextScreen later reads its flags, but this method does not call it.
            login.setConfirmation(new DEConfirmation(jsonOutputParameters));

            login.getConfirmation().doPost(activity);
        
            // Screens open here only for a change of login; otherwise the caller decides what
            // follows.
            if (isChangeLogin) {
                Intent menuIntent = new Intent();
                // The main menu starts first so that the push-message view opens on top of it.
                DEMainMenu.buildMainMenuIntent(activity, menuIntent);
                activity.startActivity(menuIntent);

                // Open the view named by the push message on top of the main menu
                Intent openThatView = new Intent(Intent.ACTION_MAIN);
                openThatView.addCategory(Intent.CATEGORY_LAUNCHER);
                openThatView.putExtra("idChannel", pushMessage.getIdChannel());
                // Only this one command gets the extra naming "studentTasks" as the initial view;
                // every other command is opened with just the channel id.
                if (pushMessage.getCommand().equals("com.zalrato.parents.views.DEEmbedUI5"))
                    openThatView.putExtra("initialView", "studentTasks");
                String packageName = activity.getPackageName();
                // The command is used as a class name under the app's own package name, so it must
                // name an activity of this app.
                ComponentName cn = new ComponentName(packageName, pushMessage.getCommand());
                openThatView.setComponent(cn);

                activity.startActivity(openThatView);
            }
        }

    }

    public DELogin getLogin() {
        return login;
    }

    public DELoginEmail getLoginEmail() {
        return loginEmail;
    }

    /**
     * Static form of the reply-storing steps, for a caller that holds its own DELogin. It fixes
     * the register code, derives the no-commit flag from DELogin.isTestUser on that code, sets dev
     * mode, copies the feature flags and posts the confirmation. Unlike onServiceFinished, it
     * opens no screen and leaves the inherited register code alone.
     */
    public static void saveLoginData(JSONSafe jsonOutputParameters, DELogin login, Activity activity) throws Exception {
        login.setRegisterCode("deprecated");

        DEUserPreferences.setRegisterCode(activity, login.getRegisterCode());
        DEUserPreferences.setNoCommit(activity, DELogin.isTestUser(login.getRegisterCode()));
        // Dev mode is on only when the gateway base address equals the fixed string exactly,
        // including the trailing slash.
        DELogin.setDevModeEnabled(activity, DEConnectionManager.getBaseGatewayAddress().equals("https://dev.school-diary.example/"));

        DELogin.setSplashTextEnabled(activity, jsonOutputParameters.getBoolean("isSplashTextEnabled"));
        DELogin.setTimelineEnabled(activity, jsonOutputParameters.getBoolean("isTimelineEnabled"));
        DELogin.setArrivingEnabled(activity, jsonOutputParameters.getBoolean("isArrivingAtSchoolEnabled"));
        
        DELogin.setFinancialMuralFeed(activity, jsonOutputParameters.getBoolean("financialMuralFeed"));
        
        DELogin.setIsMultipleLogin(activity, jsonOutputParameters.getBoolean("isMultipleLogin"));
        DELogin.setSchemaName(activity, jsonOutputParameters.getString("schemaName"));
        DELogin.setIdSchemaMapping(activity, jsonOutputParameters.getInt("idSchema"));
        String layoutTheme = jsonOutputParameters.has("layoutTheme") ? jsonOutputParameters.getString("layoutTheme") : "default";
        DELogin.setLayoutTheme(activity, layoutTheme);

        login.setConfirmation(new DEConfirmation(jsonOutputParameters));

        login.getConfirmation().doPost(activity);
    }

    /**
     * Runs the service's "login" method with loginEmail's credentials. On success it stores the
     * reply the way saveLoginData does, and before moving on it fetches the school list when the
     * login is multiple. Errors lead to the token screen, a dialog or a toast, depending on the
     * screen and the error code.
     */
    public void doExecuteLoginEmail() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) { 
        	@Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));
                
                login.setRegisterCode("deprecated");
                // Unlike saveLoginData, this also updates the inherited caller's register code,
                // the fallback that getInputServiceParameter reads.
                setRegisterCode(login.getRegisterCode());
                DEUserPreferences.setRegisterCode(activity, login.getRegisterCode());
                DEUserPreferences.setNoCommit(activity, DELogin.isTestUser(login.getRegisterCode()));
                DELogin.setDevModeEnabled(activity, DEConnectionManager.getBaseGatewayAddress().equals("https://dev.school-diary.example/"));

                DELogin.setSplashTextEnabled(activity, jsonOutputParameters.getBoolean("isSplashTextEnabled"));
                DELogin.setTimelineEnabled(activity, jsonOutputParameters.getBoolean("isTimelineEnabled"));
                DELogin.setArrivingEnabled(activity, jsonOutputParameters.getBoolean("isArrivingAtSchoolEnabled"));
                
                DELogin.setFinancialMuralFeed(activity, jsonOutputParameters.getBoolean("financialMuralFeed"));
                
                DELogin.setIsMultipleLogin(activity, jsonOutputParameters.getBoolean("isMultipleLogin"));
                DELogin.setSchemaName(activity, jsonOutputParameters.getString("schemaName"));
                DELogin.setIdSchemaMapping(activity, jsonOutputParameters.getInt("idSchema"));
                String layoutTheme = jsonOutputParameters.has("layoutTheme") ? jsonOutputParameters.getString("layoutTheme") : "default";
                DELogin.setLayoutTheme(activity, layoutTheme);

                // The confirmation must be stored before moving on, because doCallNextScreen
                // returns without navigating while it is null.
                login.setConfirmation(new DEConfirmation(jsonOutputParameters));

                login.getConfirmation().doPost(activity);

                // Concluded all needed. Now go to next screen, once the schools of a login of
                // several schools are saved.
                if (DELogin.isMultipleLogin(activity))
                    doSaveSchools();
                else
                    doCallNextScreen(activity);
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "login";
                serviceParameters.put("email", loginEmail.getEmail());
                serviceParameters.put("password", loginEmail.getPassword());
                // A fixed register code is sent; loginEmail's own register code is not read here.
                serviceParameters.put("registerCode", "AAA0000");

                // The CRM id from loginEmail goes out under the ionicaToken key only when it is
                // non-empty.
                if(!loginEmail.getCrmId().isEmpty())
                    serviceParameters.put("ionicaToken", loginEmail.getCrmId());

                String oldToken = DEUserPreferences.getOldMessagingToken(activity);
                serviceParameters.put("pushDeviceType", DELogin.getDeviceType());
                // Same removal rule as getInputServiceParameter, written with a comparison to ""
                // instead of isEmpty.
                if (oldToken != null && !oldToken.equals("") && !oldToken.equals(DEUserPreferences.getMessagingToken(activity))) {
                    serviceParameters.put("removeOldDeviceToken", oldToken);
                }
                serviceParameters.put("pushDeviceToken", DEUserPreferences.getMessagingToken(activity));
            }

            @Override
            public void onResponseError(DEServiceError error) {
                // The base handling runs before the screen-specific response is chosen.
                super.onResponseError(error);
                // An account not confirmed yet waits for the token mailed to confirm its e-mail.
                if ((activity instanceof DELoginEmailRegisterView || activity instanceof DELoginEmailView) && error.getCode().equals("ER15")) {
                    // doCallTokenScreen declares Exception, so a failure is reported through
                    // DEBug. The return that follows keeps the generic messages below from also
                    // showing.
                    try {
                        doCallTokenScreen(activity);
                    } catch (Exception e) {
                        new DEBug(getClass().getSimpleName(), "onResponseError", e).doReportBug();
                    }
                    return;
                }
                // Try to get custom error message
                if(error.isErrorMapped()) {
                    // On the register screen, pressing the dialog's button finishes that screen.
                    // On other screens, the e-mail login screen hides its progress so the user can
                    // retry, and any other screen is finished.
                    if(activity instanceof DELoginEmailRegisterView) {
                        DEWindowHelper.showDialogAlert(this.activity, this.activity.getString(R.string.msg_login_after_register_not_ok) + " " + error.getMappedErrorMessage(this.activity), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                       } else {
                    		// Show error message and allow user to retry...
                    		DEWindowHelper.showDialogAlert(this.activity, this.activity.getString(R.string.msg_login_not_possible) + " " + error.getMappedErrorMessage(this.activity), new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int which) {
                            		if(activity instanceof  DELoginEmailView)
                            			((DELoginEmailView)activity).showLoginProgress(false);
                            		else
                            			activity.finish();
                    			}
                    		});
                    	}
                 	
                } else {
                    // An unmapped error gets a short generic invalid-login toast and no dialog;
                    // only the e-mail login screen resets its progress.
                    Toast.makeText(activity, R.string.login_email_msg_invalid_login, Toast.LENGTH_SHORT).show();
                    // Reset the login progress
                    if(activity instanceof  DELoginEmailView)
                        ((DELoginEmailView)activity).showLoginProgress(false);
                }
            }
        };

        // Run the service
        service.doExecute(); 
    }

    /**
     * Runs "validateToken" with the token model. A reply whose isValidToken reads as the string
     * "true" confirms the e-mail and returns to the login screen. Any other value shows the
     * incorrect-token toast, and a reply without the key does nothing.
     */
    public void doValidateToken() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));

                if (jsonOutputParameters.has("isValidToken")) {
                	if(jsonOutputParameters.getString("isValidToken").equals("true")) {
                		Toast.makeText(this.activity, R.string.login_email_msg_email_confirmed, Toast.LENGTH_SHORT).show();
                		doCallLoginScreen(this.activity);
                	}
                	else
                		Toast.makeText(this.activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "validateToken";
                serviceParameters.put("email", loginEmailToken.getEmail());
                serviceParameters.put("registerCode", loginEmailToken.getRegisterCode());
                serviceParameters.put("token", loginEmailToken.getDEToken());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // A service error shows the same toast as a rejected token.
                Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }

    /**
     * Call next screen.
     *
     * @param activity : Activity reference,
     * @throws Exception
     */
    public void doCallNextScreen(Activity activity) throws Exception {
        // Reads this object's login model, not anything from the activity argument. With no login
        // model or no confirmation yet stored, nothing happens and the current screen stays.
        DELogin login = this.getLogin();
        if (login != null) {
            DEConfirmation conf = login.getConfirmation();
            if (conf != null) {
                Intent intent = new Intent();
                // The school name is stored only when non-empty, so an empty value never clears
                // one saved earlier.
                if (conf.getSchoolName() != null && !conf.getSchoolName().equals("")) {
                    DEUserPreferences.setSchoolName(activity, conf.getSchoolName());
                }

                // The flags are checked in order: enrollment, then responsible, then student. When
                // several are set, only the first is handled; for example, enrollment and student
                // both true opens the enrollment view. With none set, the main menu intent is
                // built.
                if (conf.isConfirmEnrollment()) {
                    intent.setClass(activity, DEEnrollmentDisplayView.class);
                    intent.putExtra("TAG_ENROLLMENT_ACCEPT_ID", true);
                } else if (conf.isConfirmResponsible()) {
                    intent.putExtra("TAG_RESPONSIBLE_CONFIRM_ID", true);
                    intent.setClass(activity, DEResponsibleView.class);
                } else if (conf.isConfirmStudent()) {
                    intent.putExtra("TAG_STUDENT_CONFIRM_ID", true);
                    intent.setClass(activity, DEStudentView.class);
                } else 
                	DEMainMenu.buildMainMenuIntent(this.activity, intent);

                // These flags clear the task, so the login screens are not left behind the next
                // screen; the activity is also finished explicitly.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                activity.startActivity(intent);
                activity.finish();
                Toast.makeText(activity, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the credentials of the login and the register code entered on the register screen
     * into the token model. The model is passed as the serialized "data" extra, and the current
     * screen is closed.
     */
    private void doCallTokenScreen(Activity activity) throws Exception {
        DELoginEmailToken data = this.getLoginEmailToken();
        if (data != null) {
            data.setEmail(this.getLoginEmail().getEmail());
            data.setPassword(this.getLoginEmail().getPassword());
            // The register code comes from the register model, not from loginEmail, whichever
            // screen raised the error.
            data.setRegisterCode(this.getLoginEmailRegister().getRegisterCode());

            Intent intent = new Intent();
            intent.setClass(activity, DELoginEmailTokenView.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", data);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            activity.finish();
        }
    }
    
    /**
     * Builds a fresh join model from the register model's e-mail, password and register code,
     * hands it to the join screen as the "data" extra, and finishes the current screen. The
     * loginEmailJoin field is not changed here.
     */
    private void doCallJoinScreen(Activity activity) throws Exception {
    	DELoginEmailJoin data = new DELoginEmailJoin();
    	
        data.setEmail(this.getLoginEmailRegister().getEmail());
        data.setPassword(this.getLoginEmailRegister().getPassword());
        data.setRegisterCode(this.getLoginEmailRegister().getRegisterCode());

        Intent intent = new Intent();
        intent.setClass(activity, DELoginEmailJoinView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns to the e-mail login screen and finishes the current one. It is used after a
     * confirmed token and after a saved new password.
     */
    private void doCallLoginScreen(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, DELoginEmailView.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the forgot-password screen with the shared model, including any register code that
     * forgotPassword stored. Unlike most screen changes here, the current screen is not finished.
     */
    private void doCallForgotPasswordScreen(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, DELoginEmailForgotPasswordView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", this.loginEmailForgotPassword);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public DELoginEmailRegister getLoginEmailRegister() {
        return loginEmailRegister;
    }

    /**
     * Replaces the model that registerNewLogin and the screen helpers read, so it must be set
     * before those run.
     */
    public void setLoginEmailRegister(DELoginEmailRegister loginEmailRegister) {
        this.loginEmailRegister = loginEmailRegister;
    }

    /**
     * Copies the just-registered credentials into loginEmail and runs doExecuteLoginEmail, which
     * reads that model when it fills its parameters.
     */
    public void registerToLogin() {
        this.loginEmail.setEmail(this.loginEmailRegister.getEmail());
        this.loginEmail.setPassword(this.loginEmailRegister.getPassword());
        this.loginEmail.setRegisterCode("AAA0000");
        doExecuteLoginEmail();
    }
    
    /**
     * Same as registerToLogin, but takes the credentials from the join model after a successful
     * join.
     */
    public void joinToLogin() {
        this.loginEmail.setEmail(this.loginEmailJoin.getEmail());
        this.loginEmail.setPassword(this.loginEmailJoin.getPassword());
        this.loginEmail.setRegisterCode("AAA0000");
        doExecuteLoginEmail();
    }

    /**
     * Registers a new e-mail login.
     */
    public void registerNewLogin() {
        // Runs the service's "registerNewUser" method with the register model's e-mail, password
        // and register code.
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));
                // The "return" string selects the outcome. "ok" logs in with the new credentials,
                // "joinLogin" opens the join screen with them, and three other values each show a
                // message. Any other value, or a missing key, does nothing and leaves the screen
                // as it is.
                if (jsonOutputParameters.has("return")) {
                    String registerReturn = jsonOutputParameters.getString("return");
                    if (registerReturn.equals("ok")) {
                        Toast.makeText(this.activity, R.string.login_email_msg_done, Toast.LENGTH_SHORT).show();
                        registerToLogin();
                    } else if (registerReturn.equals("joinLogin")) {
                        doCallJoinScreen(this.activity);
                    } else if (registerReturn.equals("sameSchoolRegisterCode")) {
                    	Toast.makeText(this.activity, R.string.login_email_msg_same_school, Toast.LENGTH_LONG).show();
                     } else if (registerReturn.equals("notRegisterCode")) {
                        Toast.makeText(this.activity, R.string.msg_email_register_code_error, Toast.LENGTH_LONG).show();
                    } else if (registerReturn.equals("existEmail")) {
                    	Toast.makeText(this.activity, R.string.login_email_msg_email_already_exists, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "registerNewUser";
                serviceParameters.put("email", loginEmailRegister.getEmail());
                serviceParameters.put("password", loginEmailRegister.getPassword());
                serviceParameters.put("registerCode", loginEmailRegister.getRegisterCode());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // Every service error shows the invalid-register-code toast, whatever its code.
                Toast.makeText(activity, R.string.msg_register_code_invalid, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }

    /**
     * Saves the schools of the login, the list DESelectSchoolView saves, then goes to the next
     * screen, with the list or without it.
     */
    private void doSaveSchools() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                // Here "data" is an array, unlike the object the other replies carry. Each element
                // becomes a School built from its name, register code and schema name.
                JSONArray schoolsData = serviceReturn.getJSONArray("data");
                List<School> loginSchools = new ArrayList<>();
                for (int i = 0; i < schoolsData.length(); i++) {
                    JSONSafe jSchool = new JSONSafe(schoolsData.getJSONObject(i));
                    loginSchools.add(new School(jSchool.getString("name"), jSchool.getString("registerCode"), jSchool.getString("schemaName")));
                }
                // The fetched schools replace the stored list before the next screen opens.
                DEUserPreferences.setSchools(activity, loginSchools);
                doCallNextScreen(activity);
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "getSchoolsFromRegisterCode";
                // The register code is read from preferences, as doExecuteLoginEmail set them just
                // before this call.
                serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(activity));
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // A failure to fetch the schools still moves on to the next screen, keeping
                // whatever list was stored before.
                try {
                    doCallNextScreen(activity);
                } catch (Exception e) {
                    new DEBug(getClass().getSimpleName(), "onResponseError", e).doReportBug();
                }
            }
        };

        // Run the service
        service.doExecute();
    }

    /**
     * Runs the service's "forgotPassword" method with the model's e-mail. On "ok" it keeps the
     * returned register code for saveNewPassword. The forgot-password screen then opens on any ok
     * response, even when "return" is missing or holds another value.
     */
    public void forgotPassword() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));
                if (jsonOutputParameters.has("return")) {
                    String forgotPassword = jsonOutputParameters.getString("return");
                    if (forgotPassword.equals("ok")) {
                        String registerCode = jsonOutputParameters.getString("registerCode");
                        loginEmailForgotPassword.setRegisterCode(registerCode);
                    }
                }
                doCallForgotPasswordScreen(this.activity);
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "forgotPassword";
                serviceParameters.put("email", loginEmailForgotPassword.getEmail());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // A service error shows the incorrect-token toast.
                Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }

    /**
     * Sends e-mail, token, new password and register code to the same "validateToken" method that
     * doValidateToken uses. The string "true" in isValidToken reports the update and returns to
     * the login screen; any other value shows the incorrect-token toast.
     */
    public void saveNewPassword() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));

                if (jsonOutputParameters.has("isValidToken")) {
                	if(jsonOutputParameters.getString("isValidToken").equals("true")) {
                		Toast.makeText(this.activity, R.string.login_email_msg_updated_password, Toast.LENGTH_SHORT).show();
                		doCallLoginScreen(this.activity);
                	}
                	else
                		Toast.makeText(this.activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "validateToken";
                serviceParameters.put("email", loginEmailForgotPassword.getEmail());
                serviceParameters.put("token", loginEmailForgotPassword.getDEToken());
                serviceParameters.put("newPassword", loginEmailForgotPassword.getPassword());
                serviceParameters.put("registerCode", loginEmailForgotPassword.getRegisterCode());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // Any service error is reported with the incorrect-token toast.
                Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }
    
    /**
     * Asks the service's "isLoginEmailEnabled" method about the login model's register code. The
     * string "true" makes e-mail login mandatory and opens that screen without finishing the
     * current one. Any other value runs this object's own inherited service call, and a missing
     * key does nothing.
     */
    public void newLogin() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));
                if (jsonOutputParameters.has("isEnabled")) {
                	if(jsonOutputParameters.getString("isEnabled").equals("true")) {
                		Toast.makeText(this.activity, R.string.login_email_register_mandatory, Toast.LENGTH_LONG).show();
                		goLoginEmail(this.activity);
                	} else {
                		// The qualifier is required: an unqualified doExecute here would resolve
                		// to the anonymous service and run it again.
                		DELoginValidate.this.doExecute();
                	}
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "isLoginEmailEnabled";
                serviceParameters.put("registerCode", login.getRegisterCode());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // Any service error is reported as an invalid register code.
                Toast.makeText(activity, R.string.msg_register_code_invalid, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }
    
    /**
     * Runs the service's "joinLogin" method with the join model. "ok" then logs in through
     * joinToLogin with those credentials, "invalidLogin" shows a toast, and any other value does
     * nothing.
     */
    public void joinLogin() {
        DEServiceGenericParents service = new DEServiceGenericParents(activity) {
            @Override
            public void onResponseOk(JSONObject serviceReturn) throws Exception {
                JSONSafe jsonOutputParameters = new JSONSafe(serviceReturn.getJSONObject("data"));
                if (jsonOutputParameters.has("return")) {
                	if(jsonOutputParameters.getString("return").equals("ok")) {
                		Toast.makeText(this.activity, R.string.login_email_msg_join_ok, Toast.LENGTH_SHORT).show();
                		joinToLogin();
                	} else if(jsonOutputParameters.getString("return").equals("invalidLogin")) {
                		Toast.makeText(this.activity, R.string.login_email_msg_invalid_login, Toast.LENGTH_SHORT).show();
                	}
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "joinLogin";
                serviceParameters.put("email", loginEmailJoin.getEmail());
                serviceParameters.put("password", loginEmailJoin.getPassword());
                serviceParameters.put("registerCode", loginEmailJoin.getRegisterCode());
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                // Any service error shows the incorrect-token toast.
                Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
            }
        };

        // Run the service
        service.doExecute();
    }
    
    /**
     * Opens the e-mail login screen without finishing the current one, unlike doCallLoginScreen.
     */
    public void goLoginEmail(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, DELoginEmailView.class);
        activity.startActivity(intent);
    }

    public DELoginEmailToken getLoginEmailToken() {
        return loginEmailToken;
    }

    public void setLoginEmailToken(DELoginEmailToken loginEmailToken) {
        this.loginEmailToken = loginEmailToken;
    }

    public DELoginEmailForgotPassword getLoginEmailForgotPassword() {
        return loginEmailForgotPassword;
    }

    public void setLoginEmailForgotPassword(DELoginEmailForgotPassword loginEmailForgotPassword) {
        this.loginEmailForgotPassword = loginEmailForgotPassword;
    }

    /**
     * Sets only the e-mail on the shared forgot-password model, which forgotPassword then sends.
     */
    public void setEmailForgotPassword(String email) {
        this.loginEmailForgotPassword.setEmail(email);
    }

	public DELoginEmailJoin getLoginEmailJoin() {
		return loginEmailJoin;
	}

	public void setLoginEmailJoin(DELoginEmailJoin loginEmailJoin) {
		this.loginEmailJoin = loginEmailJoin;
	}

	public List<String> getSchools() {
		return schools;
	}

	public void setSchools(List<String> schools) {
		this.schools = schools;
	}

	public boolean isChangeLogin() {
		return isChangeLogin;
	}

	/**
	 * Must be set before the inherited call completes for onServiceFinished to open the menu and
	 * the push-message view.
	 */
	public void setChangeLogin(boolean isChangeLogin) {
		this.isChangeLogin = isChangeLogin;
	}

	public PushMessage getPushMessage() {
		return pushMessage;
	}

	/**
	 * The message's command and channel id are read only in onServiceFinished, and only during a
	 * change of login.
	 */
	public void setPushMessage(PushMessage pushMessage) {
		this.pushMessage = pushMessage;
	}
}
