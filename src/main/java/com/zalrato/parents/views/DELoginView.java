/*
 * Runs the parent login screen, where the user logs in with a typed register code or a Google
 * account, or moves to the email login screen. Each attempt fills the login held by a
 * DELoginValidate, which runs the service call and reports back through onServiceStart,
 * onServiceCancel and onServiceFinish. These callbacks show and hide a shared non-cancelable
 * progress dialog and, on success, route to an enrollment, responsible, student or main-menu
 * screen. Google ID tokens come from the sign-in activity result or, in onStart, from a cached or
 * silent sign-in. Before Android 10 the screen also asks for storage permission and stores the
 * outcome in DEFileManager.writeEnabled.
 */
package com.zalrato.parents.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class DELoginView extends AppCompatActivity implements TextView.OnEditorActionListener, DEServiceCaller.ServiceCallback {
    /**
     * Request code for the Google sign-in activity; onActivityResult handles only results carrying
     * this code.
     */
    private static final int RC_SIGN_IN = 134;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set true only by the Google button and false by the other two buttons; onServiceFinish reads
     * it to choose how a rejected register code is reported.
     */
    private boolean isGoogleLogin = false;

    // Attributes
    private EditText editTextRegisterCode;
    /**
     * Created once in doInitFragments and reassigned to the reporting caller in each service
     * callback; every login path writes into its login model.
     */
    private DELoginValidate loginValidate;
    /**
     * Progress dialog built in doInitControls and shared by all callbacks; it is not cancelable,
     * so only code dismisses it.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.view_login);
            // Order matters: the validator must exist first, doInitControls creates the text field
            // and dialog, and only then can doLoadSavedInstance fill the field.
            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);

            // The bottom colour bar is made visible only for the default white label; otherwise
            // its layout visibility is left unchanged.
            if (DEWhiteLabelFactory.isDefault()) {
                View layout = findViewById(R.id.color_bar_bottom);
                layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            this.doInitFragments();
            // doPostSavedInstance dismisses the dialog when state is saved, so a validation still
            // running on return gets the dialog shown again; storage permission is checked only
            // when no validation is running.
            if (loginValidate.isExecuting()) {
                this.dialog.setMessage(this.getString(R.string.msg_register_code_validating));
                this.dialog.show();
            } else {
                this.doCheckPermission();
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // super.onResume runs after the work and even when that work threw, because the catch only
        // reports the error.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clears the shared static receiver in DEMessagingService while this screen is paused.
        DEMessagingService.currentReceiver = null;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.finish();
                    break;
                case R.id.menu_accept: {
                    this.doLogin();
                }
                break;
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // The super result is returned even for the home and accept items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            doPostSavedInstance(outState);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            //---check if the done button was pressed---
            if (v.getId() == R.id.registerCodeInput) {
                // Masking with IME_MASK_ACTION drops any bits outside the action field, so a Done
                // action still matches when other flags are set.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    this.doLogin();
                    return true;
                }
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onEditorAction", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return false;
    }

    @Override
    public void onServiceStart(DEServiceCaller deServiceCaller) {
        try {
            if (deServiceCaller instanceof DELoginValidate) {
                this.loginValidate = (DELoginValidate) deServiceCaller;
                this.dialog.setMessage(this.getString(R.string.msg_register_code_validating));
                // The dialog may already be showing because onResume re-shows it, so it is shown
                // only if hidden.
                if (!this.dialog.isShowing()) {
                    this.dialog.show();
                }
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller deServiceCaller) {
        try {
            if (deServiceCaller instanceof DELoginValidate) {
                this.loginValidate = (DELoginValidate) deServiceCaller;
                dialog.dismiss();
                // Retry calls doLogin, which re-reads the text field and starts a new login; the
                // second listener does nothing, so the timeout dialog just closes.
                DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            doLogin();
                        } catch (Exception e) {
                            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
                            DEWindowHelper.showDialogUnexpectedError(DELoginView.this, e);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Asks for a register code when the service answers with code ER80.
     */
    private void showRequestCodePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.google_enter_registerCode_title);
        builder.setMessage(R.string.google_enter_registerCode_text);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.register_code);
        // Input is upper-cased as typed, but unlike doLogin an empty entry is not rejected; OK
        // passes the text as is and calls doExecute rather than newLogin.
        input.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginValidate.getLogin().setRegisterCode(input.getText().toString());
                loginValidate.doExecute();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Signing out means onStart's getLastSignedInAccount finds no cached account, so a
                // cancelled Google login is not retried automatically.
                mGoogleSignInClient.signOut();
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showInvalidRegisterCodeOnGoogleLogin() {
        // Clears the rejected code and signs out of Google before the dialog, so the next Google
        // attempt starts without either.
        this.loginValidate.getLogin().setRegisterCode("");
        this.mGoogleSignInClient.signOut();
        // The dialog is posted to the UI thread and skipped if the activity is finishing, since a
        // dialog cannot be shown on a finishing activity.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    new android.app.AlertDialog.Builder(DELoginView.this).setTitle(R.string.msg_register_code_invalid)
                            .setMessage(R.string.google_invalid_register_code)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    // Do nothing
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onServiceFinish(DEServiceCaller deServiceCaller) {
        try {
            if (deServiceCaller instanceof DELoginValidate) {
                this.loginValidate = (DELoginValidate) deServiceCaller;
                dialog.dismiss();
                // Failure branch order: code ER80 asks for a register code, internal errors get an
                // alert, and any other error is shown as a rejected register code.
                if (!this.loginValidate.getLogin().getServiceResponse().isResponseOk()) {
                    if (this.loginValidate.getServiceResponse().getServiceError().getCode().equals("ER80")) {
                        showRequestCodePopup();
                        return;
                    }
                    if (this.loginValidate.getLogin().getServiceResponse().getServiceError().isInternalError()) {
                        DEWindowHelper.showDialogAlert(this, this.loginValidate.getLogin().getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    } else {
                        // On the onStart path isGoogleLogin is never set, so starting at false a
                        // rejected code there is reported on the text field, not in the Google
                        // dialog.
                        if (isGoogleLogin) {
                            showInvalidRegisterCodeOnGoogleLogin();
                        } else {
                            this.editTextRegisterCode.setError(this.loginValidate.getLogin().getServiceResponse().getServiceError().getMappedErrorMessage(this));
                        }
                    }
                } else {
                    // Test users first see an alert and move on only after tapping it; other users
                    // get a short toast and move on at once.
                    if (DELogin.isTestUser(loginValidate.getRegisterCode())) {
                        DEWindowHelper.showDialogAlert(this,
                                getString(R.string.msg_test_user_connected),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            doCallNextScreen();
                                        } catch (Exception e) {
                                            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
                                            DEWindowHelper.showDialogUnexpectedError(DELoginView.this, e);
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
                        doCallNextScreen();
                    }
                }
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Only results for RC_SIGN_IN are handled; other request codes reach super only.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged, so the validator is not run and the screen stays as it is.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();
            this.loginValidate.getLogin().setGoogleToken(idToken);
            this.loginValidate.doExecute();
        } catch (ApiException e) {
            Log.w("DE Google SignIn", "signInResult:failed code=" + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so loginValidate and mGoogleSignInClient already exist
        // here. A cached account validates at once; otherwise a silent sign-in is tried, and its
        // failure ends in handleSignInResult's log only.
        GoogleSignInAccount user = GoogleSignIn.getLastSignedInAccount(this);
        if (user != null) {
            String idToken = user.getIdToken();
            this.loginValidate.getLogin().setGoogleToken(idToken);
            this.loginValidate.doExecute();
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleSignInResult(task);
                        }
                    });
        }
    }

    /**
     * Read comes first in this array, so grantResults[0] in onRequestPermissionsResult is the read
     * result.
     */
    private static final String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int REQUEST_WRITE_SD_PERMISSION = 132;
    /**
     * Sentinel for 'not asked yet'; Integer.MAX_VALUE can match neither PERMISSION_GRANTED (0) nor
     * PERMISSION_DENIED (-1).
     */
    private static final int PERMISSION_UNKNOWN = Integer.MAX_VALUE;
    private int permissionStatus = PERMISSION_UNKNOWN;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_SD_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionStatus = PackageManager.PERMISSION_GRANTED;
                    DEFileManager.writeEnabled = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                } else {
                    permissionStatus = PackageManager.PERMISSION_DENIED;
                    DEFileManager.writeEnabled = false;
                }
                break;
            }
        }
    }

    private void doCheckPermission() {
        // No storage permission is requested from Android 10 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 no storage permission is requested, and writing is always marked
            // enabled.
            DEFileManager.writeEnabled = true;
            return;
        }
        // The system is asked only while the status is unknown; afterwards the stored answer is
        // reused. The status is not saved in the bundle, so a recreated activity asks again.
        if (this.permissionStatus == PERMISSION_UNKNOWN) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                DEFileManager.writeEnabled = false;
                // If permission is denied then we request for permission
                ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE, REQUEST_WRITE_SD_PERMISSION);
            } else {
                DEFileManager.writeEnabled = true;
            }
        } else {
            DEFileManager.writeEnabled = (this.permissionStatus == PackageManager.PERMISSION_GRANTED);
        }
    }

    // Private methods
    private void doLoadSavedInstance(Bundle savedInstance) throws Exception {
        if (savedInstance == null) {
            // A fresh start loads the last register code from user preferences; a restore uses the
            // text saved under the field's id.
            this.editTextRegisterCode.setText(DEUserPreferences.getRegisterCode(this));
        } else {
            this.editTextRegisterCode.setText(savedInstance.getCharSequence(Integer.toString(this.editTextRegisterCode.getId())));
        }
    }

    private void doPostSavedInstance(Bundle outState) throws Exception {
        // The key is the field's id as a string, the same key doLoadSavedInstance reads back.
        outState.putCharSequence(Integer.toString(this.editTextRegisterCode.getId()), this.editTextRegisterCode.getText().toString());
        // Dismissed so no dialog is left attached across the save; onResume shows it again if
        // validation is still running.
        this.dialog.dismiss();
    }

    private void doInitControls() throws Exception {

        // Configure sign-in to request the user's ID token. ID and basic
        // profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id)).build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        RelativeLayout googleButton = this.findViewById(R.id.google_login_button);
        googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isGoogleLogin = true;
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        RelativeLayout deButton = this.findViewById(R.id.de_login_button);
        deButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isGoogleLogin = false;
                doLogin();
            }
        });

        RelativeLayout emailButton = this.findViewById(R.id.de_go_login_email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isGoogleLogin = false;
                goLoginEmail();
            }
        });

        // Non-cancelable, so back presses cannot hide it while a validation runs.
        this.dialog = new ProgressDialog(DELoginView.this);
        this.dialog.setCancelable(false);
        this.editTextRegisterCode = this.findViewById(R.id.registerCodeInput);
        // Upper-cases the code as it is typed.
        this.editTextRegisterCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        // Routes the keyboard's Done action to onEditorAction, which starts the login.
        this.editTextRegisterCode.setOnEditorActionListener(this);
        DETransparentNavigation.setTransparentNavigation(this);
        DETransparentNavigation.setTransparentNavigation(this);

        // Setting the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));
        this.setSupportActionBar(toolbar);
        // Same inset handling as the error view: top padding equals the status-bar inset and the
        // height is that inset plus 56dp.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, insets.top, 0, 0);
            float topInset = insets.top;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) (topInset + TypedValueCompat.dpToPx(56, view.getContext().getResources().getDisplayMetrics()));
            view.setLayoutParams(params);
            return windowInsets;
        });
    }

    public void goLoginEmail() {
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailView.class);
        startActivity(intent);
    }

    @Override
    public void onActivityReenter(int requestCode, Intent data) {
        super.onActivityReenter(requestCode, data);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }

    private void doInitFragments() throws Exception {
        // Created only once, so onResume's second call keeps the running validator and its state.
        if (this.loginValidate == null) {
            this.loginValidate = new DELoginValidate(this);
        }
    }

    private void doLogin() {
        // An empty field, such as "", only sets an error on the field and no service call starts.
        if (this.editTextRegisterCode.getText().toString().isEmpty()) {
            this.editTextRegisterCode.setError(this.getString(R.string.msg_err_register_code_empty));
        } else {
            this.editTextRegisterCode.setError(null);
            this.loginValidate.getLogin().setRegisterCode(this.editTextRegisterCode.getText().toString());
            // newLogin starts a fresh attempt; the Google and popup paths call doExecute instead.
            this.loginValidate.newLogin();
        }
    }

    private void doLoginTemUser() throws Exception {
        this.editTextRegisterCode.setError(null);
        // Fills the validator with the test-user code from DELogin and runs it directly, without
        // reading the text field.
        this.loginValidate.setRegisterCode(DELogin.getTestUserRegisterCode());
        this.loginValidate.doExecute();
    }

    private void doCallNextScreen() throws Exception {
        DELogin login = this.loginValidate.getLogin();
        // Without a login or a confirmation nothing happens, and the user stays on this screen.
        if (login != null) {
            DEConfirmation confirmation = login.getConfirmation();
            if (confirmation != null) {
                Intent intent = new Intent();
                // The school name is stored only when it is non-null and non-empty, so an empty
                // answer keeps the previously saved name.
                if (confirmation.getSchoolName() != null && !confirmation.getSchoolName().equals("")){
                    DEUserPreferences.setSchoolName(this, confirmation.getSchoolName());
                }
                // Checks run in a fixed order: enrollment, then responsible, then student; only if
                // none is set does the intent go to the main menu.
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
                    DEMainMenu.buildMainMenuIntent(this, intent);
                }

                this.startActivity(intent);
                // RESULT_OK tells the caller the login succeeded, and finish removes this screen
                // from the back stack.
                this.setResult(RESULT_OK);
                this.finish();
            }
        }
    }
}
