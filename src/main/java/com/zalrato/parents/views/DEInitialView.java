/*
 * Runs the launch screen and decides where the app goes once it starts. On an ordinary start it
 * fills in the school name and image, then onResume either opens email login after timeDelay or
 * runs DELoginValidate, whose start, finish and cancel callbacks choose the next screen. When the
 * launching intent carries a "pushMessage" extra, it opens the push target over the main menu,
 * first switching the login to the push's school through a switchSchool call if needed. The
 * loginValidate, timeStart, fromPushNotification and isChangingSchool fields are shared between
 * the lifecycle methods and the service callbacks.
 */
package com.zalrato.parents.views;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.cripto.DECriptonico;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.models.PushMessage;
import com.zalrato.common.models.School;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.controlers.DEServiceGenericParents;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallback so that DELoginValidate reports its start, finish and cancel back to
 * this activity.
 */
public class DEInitialView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    /**
     * Minimum time in milliseconds the splash stays up: used as the delay before email login and
     * as the floor that onServiceFinish pads successful validations up to.
     */
    private final Long timeDelay = 3000l;
    /**
     * System.nanoTime() value taken when login validation starts; stays 0 until then and is kept
     * across recreation through the saved instance state.
     */
    private Long timeStart = 0l;
    private DELoginValidate loginValidate;
    /**
     * Display size in pixels, filled by getScreenSize before the school image is scaled to it.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * When true, a successful validation only finishes this activity, because the push path starts
     * its own activities.
     */
    private boolean fromPushNotification = false;
    /**
     * Once set by changeSchool, onResume skips JWT retrieval and login validation; nothing in this
     * class sets it back to false.
     */
    private boolean isChangingSchool = false;
        private final String IMAGE_PREFIX = "school";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The dev-mode switch is set before any service call is built, so every request made
            // from here uses it.
            if (DELogin.isDevModeEnabled(this)) {
                DEConnectionManager.enableDevMode = true;
            }

            setContentView(R.layout.view_initial);

            // DEFileManager needs its context before doInitControls checks permissions and loads
            // the school image.
            DEFileManager.setContext(this);

            DECriptonico.prepare();

            // loginValidate must exist before setScreen, because changeSchool's response handler
            // reads loginValidate.getLogin().
            doInitFragments();

            Intent intent = getIntent();
            if(intent.hasExtra("pushMessage")){
                fromPushNotification = true;

                Bundle extras = intent.getExtras();
                PushMessage pushMessage = (PushMessage) extras.getSerializable("pushMessage");

                // The push's schema name picks the school the notification belongs to; setScreen
                // may still fall back to the ordinary start.
                setScreen(pushMessage.getSchemaName(), pushMessage);
            } else {
                fromPushNotification = false;
                doInitControls();
                // Only the ordinary start restores timeStart; the push path doesn't use it.
                doLoadSavedInstance(savedInstanceState);
            }

            DETransparentNavigation.setTransparentNavigation(this);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_background_new));

        } catch (Exception e) {
            // Any failure in startup is reported and shown as the generic error dialog rather than
            // crashing the activity.
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Chooses the push route: a single login, or a push for the current schema, opens the target
     * directly. Example: multiple login, current schema "a", push for "b": if a saved school has
     * schema "b", the app switches to it first; if none does, the push is dropped and the ordinary
     * splash runs.
     */
    private void setScreen(String schemaName, PushMessage pushMessage) throws Exception{
        if(DELogin.isMultipleLogin(this)){
            if(!DELogin.getSchemaName(this).equals(schemaName)){
                ArrayList<School> schools = DEUserPreferences.getSchools(this.getApplicationContext());
                // Without a saved list of the login's schools, the start goes on as an ordinary one.
                if (schools == null) {
                    fromPushNotification = false;
                    doInitControls();
                    return;
                }

                for(School school : schools){
                    if(school.getSchemaName().equals(schemaName)){
                        changeSchool(school, pushMessage);
                        return;
                    }
                }
                // No saved school matched the push's schema, so the push is ignored and the
                // ordinary splash runs instead.
                fromPushNotification = false;
                doInitControls();
            } else {
                startIntentsForPush(pushMessage);
            }
        } else {
            startIntentsForPush(pushMessage);
        }
    }

    /**
     * Clears the current login, stores the target school's register code and name, then calls
     * switchSchool; only an ok response stores the new settings and opens the push target, and
     * this override does no navigation otherwise.
     */
    public void changeSchool(School school, PushMessage pushMessage){
        isChangingSchool = true;
        DELogin.resetDefaults(this);
        DEUserPreferences.setRegisterCode(this, school.getRegisterCode());
        DEUserPreferences.setSchoolName(this, school.getName());

        new DEServiceGenericParents(this) {
            @Override
            public void fillServiceParameters() throws JSONException {

                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "switchSchool";

                serviceParameters = new JSONObject();

                serviceParameters.put("schemaName", school.getSchemaName());
                serviceParameters.put("pushDeviceType", DELogin.getDeviceType());

                String newMessagingToken = DEUserPreferences.getMessagingToken(activity);
                String oldMessagingToken = DEUserPreferences.getOldMessagingToken(activity);

                // The old token is sent for removal only when it is non-empty and differs from the
                // current one; for example old "x" and new "y" sends removeOldDeviceToken "x",
                // while equal tokens send nothing.
                if (oldMessagingToken != null && !oldMessagingToken.equals("")) {
                    if(!oldMessagingToken.equals(newMessagingToken)) {
                        serviceParameters.put("removeOldDeviceToken", oldMessagingToken);
                    }
                }

                serviceParameters.put("pushDeviceToken", newMessagingToken);

            }

            @Override
            public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResponse) throws Exception {
                super.onServiceFinished(serviceResponse, jsonResponse);

                // The response is recorded on the shared login object, so later readers of
                // loginValidate.getLogin() see the switchSchool result.
                DELogin login = loginValidate.getLogin();
                login.setServiceResponse(serviceResponse);
                if(serviceResponse.isResponseOk()) {
                    JSONObject myJson = jsonResponse.getJSONObject("data");
                    JSONSafe jsonSafe = new JSONSafe(myJson);

                    if(jsonSafe.has("registerCode")) {
                        login.setRegisterCode(jsonSafe.getString("registerCode"));
                    }

                    // After the switch, both the service object and the stored preferences hold
                    // the literal register code "deprecated".
                    setRegisterCode("deprecated");
                    DEUserPreferences.setRegisterCode(activity, "deprecated");
                    DEUserPreferences.setNoCommit(activity, false);

                    // Server flags for the new school are copied into the DELogin settings before
                    // any screen for that school is opened.
                    DELogin.setSplashTextEnabled(activity, jsonSafe.getBoolean("isSplashTextEnabled"));
                    DELogin.setTimelineEnabled(activity, jsonSafe.getBoolean("isTimelineEnabled"));
                    DELogin.setArrivingEnabled(activity, jsonSafe.getBoolean("isArrivingAtSchoolEnabled"));
                    DELogin.setFinancialMuralFeed(activity, jsonSafe.getBoolean("financialMuralFeed"));
                    DELogin.setIsMultipleLogin(activity, jsonSafe.getBoolean("isMultipleLogin"));
                    DELogin.setSchemaName(activity, jsonSafe.getString("schemaName"));
                    DELogin.setIdSchemaMapping(activity, jsonSafe.getInt("idSchema"));

                    // The confirmation is built from the same data block and posted before
                    // navigating to the push target.
                    login.setConfirmation(new DEConfirmation(jsonSafe));
                    login.getConfirmation().doPost(activity);

                    startIntentsForPush(pushMessage);
                }
            }

            // Left empty; all success handling is in onServiceFinished above.
            @Override
            public void onResponseOk(JSONObject jsonResponse) throws Exception {

            }
        }.doExecute();
    }

    /**
     * Builds a two-activity stack with the main menu at the bottom and the push's target on top,
     * so backing out of the target lands on the main menu.
     */
    private void startIntentsForPush(PushMessage pushMessage){
        Intent mainIntent = new Intent();
        DEMainMenu.buildMainMenuIntent(this,mainIntent);
        /**
         * The main menu starts a fresh task, clearing any
         * existing one, and the push target is stacked on top of it.
         */
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent screenIntent = new Intent(Intent.ACTION_MAIN);
        screenIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The channel id travels to the target screen whichever activity the command names.
        screenIntent.putExtra("idChannel", pushMessage.getIdChannel());

        // The command holds a class name; only the DEEmbedUI5 target gets the extra that selects
        // the student tasks view.
        boolean openActivityStudentTasks = pushMessage.getCommand().equals("com.zalrato.parents.views.DEEmbedUI5");

        if(openActivityStudentTasks) {
            // define O parametro que será usado para acessar a tela de Tarefas do Aluno
            screenIntent.putExtra("initialView", "studentTasks");
        }

        // The command string is used as the class name inside this app's own package.
        ComponentName cn = new ComponentName(getPackageName(), pushMessage.getCommand());
        screenIntent.setComponent(cn);

        Intent[] allIntents = {mainIntent, screenIntent};

        // startActivities launches the array in order, so the target ends up above the freshly
        // started main menu.
        startActivities(allIntents);
    }

    @Override
    protected void onResume() {
        try {

            // The log file is reset on every resume, not only at creation.
            DEFileManager.resetLog(getApplicationContext());

            doInitFragments();

            final Handler handler = new Handler();

            // Three outcomes: no register code opens email login after timeDelay; a test user has
            // preferences cleared and then the same delayed login; otherwise validation runs
            // unless a school switch is in progress, in which case nothing happens here.
            if (loginValidate.getRegisterCode().isEmpty()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), DELoginEmailView.class);
                        startActivity(intent);
                    }
                }, timeDelay);
            } else if (DELogin.isTestUser(loginValidate.getRegisterCode())) {
                DEUserPreferences.clear(this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), DELoginEmailView.class);
                        startActivity(intent);
                    }
                }, timeDelay);
            } else if (!isChangingSchool) {

                // The JWT is fetched before validation is started, and validation's callbacks then
                // drive the next screen.
                DEConnectionManager.retrieveJWT(this);

                loginValidate.doExecute();
            }

        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        // super.onResume runs after the work, and also after a caught exception.
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Only timeStart is saved; it is read back in onCreate on the ordinary start path.
            doPostSavedInstance(outState);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onPause() {

        // Clears the static receiver reference in the messaging service while this screen is not
        // in the foreground.
        DEMessagingService.currentReceiver = null;

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Recreates loginValidate if it was lost while another activity was on top.
            doInitFragments();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

        try {
            // Only DELoginValidate starts are timed; any other caller is ignored here.
            if (caller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) caller;
                timeStart = System.nanoTime();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceStart", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {

        try {

            // On a timeout the user may retry, which reruns the same validation object, or cancel,
            // which closes the splash.
            if (caller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) caller;

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loginValidate.doExecute();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                };

                DEWindowHelper.showDialogTimeout(this, okListener, cancelListener);
            }

        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    public void showLoginError(String errorMessage) {
        Intent intent = new Intent(this, DELoginErrorView.class);
        intent.putExtra("message", errorMessage);
        // NO_HISTORY keeps the error screen out of the back stack, and this activity is finished
        // before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        finish();
        startActivity(intent);
    }

    /**
     * Shown for authentication errors; OK deletes the stored school image, resets the image and
     * school in the database, clears preferences and relaunches this screen.
     */
    public void showDisconnectedDialog() {
        // print alert dialog showing the disconnection user message

        AlertDialog.Builder builder = new AlertDialog.Builder(DEInitialView.this, R.style.Theme_MaterialComponents_Light_Dialog_Alert);

        builder.setTitle(R.string.msg_err_authenticate_login_title)
                .setMessage(R.string.msg_err_authenticate_login)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DESchoolImageHelper.deleteImage();

                        DEDatabaseParents dbParents = new DEDatabaseParents(DEInitialView.this);
                        dbParents.doResetImage();
                        dbParents.doResetSchool();

                        // restart this screen with the register code reset
                        Intent intent = new Intent(DEInitialView.this, DEInitialView.class);

                        // The same intent is both set as this activity's result and used to start
                        // the new instance.
                        intent.putExtra("key.reset.register.code", true);
                        DEInitialView.this.setResult(RESULT_OK, intent);

                        // clear sharedPreferences
                        DEUserPreferences.clear(DEInitialView.this);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        DEInitialView.this.startActivity(intent);


                    }
                })
                .show();

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {

        try {
            if (caller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) caller;

                // Errors are routed by code: "Internal.Error.NoInternet" gives a retry dialog,
                // "ER401" or "ER05" give the disconnected dialog, and any other code opens the
                // error screen with the mapped message.
                if (!loginValidate.getLogin().getServiceResponse().isResponseOk()) {

                    if (loginValidate.getServiceResponse().getServiceError().getCode().equals("Internal.Error.NoInternet")) {
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                loginValidate.doExecute();
                            }
                        };
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        };

                        DEWindowHelper.showDialogNoInternet(this, okListener, cancelListener);

                    } else if (loginValidate.getServiceResponse().getServiceError().getCode().equals("ER401") ||
                            loginValidate.getServiceResponse().getServiceError().getCode().equals("ER05")) {

                        showDisconnectedDialog();
                    } else {

                        String serviceErrorMessage = loginValidate.getServiceResponse().getServiceError().getMappedErrorMessage(this);

                        showLoginError(serviceErrorMessage);
                    }

                } else {
                    // Pads the splash up to timeDelay: if validation took 1200 ms the next step
                    // waits 1800 ms; if it took 3500 ms it runs at once with a 0 delay.
                    Long timeFinish = 0l;
                    Long timeSpente = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - timeStart);

                    Long lastDelay;
                    if (timeSpente < timeDelay) {
                        lastDelay = timeDelay - timeSpente;
                    } else {
                        lastDelay = timeFinish;
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On the push path the target activities are already started, so
                                // this only finishes the splash.
                                if (!fromPushNotification) {
                                    Toast.makeText(getApplicationContext(), R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
                                    doCallNextScreen();
                                }
                                // finish() runs after the next screen is started, so the splash
                                // leaves the back stack.
                                finish();
                            } catch (Exception e) {
                                new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DEInitialView.this, e);
                            }
                        }
                    }, lastDelay);
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void doPostSavedInstance(Bundle outState) throws Exception {
        outState.putLong("timeStart", timeStart);
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        if (savedInstanceState != null) {
            timeStart = savedInstanceState.getLong("timeStart");
        }
    }

    /**
     * Fills the splash screen; the screen size is read first because the school image is scaled to
     * it.
     */
    private void doInitControls() throws Exception {
        try {

            getScreenSize();

            TextView textViewSchool = (TextView) findViewById(R.id.textViewSchool);
            DEDatabaseParents dbParents = new DEDatabaseParents(this);
            textViewSchool.setText(dbParents.getSchoolName());

            ImageView imageSchool = (ImageView) findViewById(R.id.imageSchool);

            // Permission is requested when missing, but the image load below goes ahead without
            // waiting for the answer.
            if(!DEFileManager.hasPermission(this)){
                DEFileManager.requestPermission(this);
            }

            imageSchool.setImageBitmap(DESchoolImageHelper.loadImage(this).getEnhancedBitmapImage(measuredWidth, measuredHeight));

            //Background escuro em cima da foto
            View splashTextBackground = findViewById(R.id.splash_text_background);
            View splashTextContent = findViewById(R.id.splash_text_content);
            // The darkened overlay and text appear only when splash text is enabled and a school
            // name was found in the database.
            if (DELogin.isSplashTextEnabled(this) && !textViewSchool.getText().toString().isEmpty()) {
                splashTextBackground.setVisibility(View.VISIBLE);
                splashTextContent.setVisibility(View.VISIBLE);
            } else {
                splashTextBackground.setVisibility(View.GONE);
                splashTextContent.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
        }
    }

    /**
     * Creates loginValidate only once; the service callbacks later replace it with the caller they
     * receive.
     */
    private void doInitFragments() throws Exception {
        if (loginValidate == null) {
            loginValidate = new DELoginValidate(this);
        }
    }

    /**
     * Reads the full default display size in pixels through the window manager.
     */
    private void getScreenSize(){

        WindowManager wm = getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        measuredWidth = size.x;
        measuredHeight = size.y;

    }

    /**
     * Picks the next screen from the confirmation in priority order: enrollment, then responsible,
     * then student, otherwise the main menu. If there is no login or the change-login flag is set,
     * it only clears the flag; with no confirmation it opens nothing.
     */
    private void doCallNextScreen() throws Exception {

        Intent intent = new Intent();

        DELogin login = loginValidate.getLogin();

        if (login != null && !loginValidate.isChangeLogin()) {
            DEConfirmation confirmation = login.getConfirmation();

            if (confirmation != null) {

                // The stored school name is replaced only when the confirmation carries a
                // non-empty one.
                if(confirmation.getSchoolName() != null && !confirmation.getSchoolName().equals("")){

                    DEUserPreferences.setSchoolName(this, confirmation.getSchoolName());
                }

                if (confirmation.isConfirmEnrollment()) {

                    intent.setClass(this, DEEnrollmentDisplayView.class);
                    intent.putExtra("TAG_ENROLLMENT_ACCEPT_ID", true);

                } else if (confirmation.isConfirmResponsible()) {
                    intent.putExtra("TAG_RESPONSIBLE_CONFIRM_ID", true);
                    intent.setClass(this, DEResponsibleView.class);
                } else if (confirmation.isConfirmStudent()) {
                    intent.putExtra("TAG_STUDENT_CONFIRM_ID", true);
                    intent.setClass(this, DEStudentView.class);
                } else {
                    DEMainMenu.buildMainMenuIntent(this,intent);
                }
                startActivity(intent);
            }

        } else {
            loginValidate.setChangeLogin(false);
        }
    }
}
