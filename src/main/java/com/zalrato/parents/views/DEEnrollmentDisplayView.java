/*
 * Shows the text of an enrollment document and, in accept mode, lets the user accept it. The mode
 * comes from the boolean extra ENROLLMENT_ACCEPT_ID_TAG, which picks the theme and the menu and is
 * saved across recreation. A loader and an accept service caller are created lazily and report
 * back through onServiceStart, onServiceCancel and onServiceFinish. These drive a shared progress
 * dialog, timeout retry dialogs and error alerts. On a successful accept, they move on to a next
 * screen chosen from DEConfirmation. Loading starts from onResume when no call is running and the
 * text is empty, and saved state restores the last loaded enrollment without loading it again.
 */
package com.zalrato.parents.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEEnrollmentAccept;
import com.zalrato.parents.controlers.DEEnrollmentLoader;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DEEnrollment;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class DEEnrollmentDisplayView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, DEPushCallback {

    /**
     * Serves as both the intent extra key and the saved-state key for the mode flag.
     */
    public static final String ENROLLMENT_ACCEPT_ID_TAG = "TAG_ENROLLMENT_ACCEPT_ID";

    private ProgressDialog progressDialog;

    private TextView textViewEnrollmentContent;

    private DEEnrollmentAccept enrollmentAccept;
    private DEEnrollmentLoader enrollmentLoader;

    /**
     * Boxed Boolean, set in onCreate. onCreateOptionsMenu unboxes it, so it must be assigned
     * before the menu is built.
     */
    private Boolean isEnrollmentAcceptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            // The theme is chosen before setContentView so that it applies to the inflated layout.
            if((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean(DEEnrollmentDisplayView.ENROLLMENT_ACCEPT_ID_TAG, false)))
            {
                this.isEnrollmentAcceptView = true;
                this.setTheme(R.style.diary_Theme);
            }
            else {
                this.isEnrollmentAcceptView = false;
                this.setTheme(R.style.prefActivity_Theme);
            }
            this.setContentView(R.layout.view_enrollment_display);

            // The order matters. Callers must exist and views must be found before
            // doLoadSavedInstance hands an enrollment to the loader and writes its text.
            this.doInitFragments();
            this.doInitControls();
            // A saved flag overwrites the one taken from the intent, but the theme has already
            // been applied from the intent value.
            doLoadSavedInstance(savedInstanceState);
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onCreate",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }

    @Override
    protected void onResume() {
        try{
            DEMessagingService.currentReceiver = this;

            // Has no effect when both callers already exist, so running instances are kept.
            this.doInitFragments();

            // If a call is still in flight, for example after recreation, the dialog is shown
            // again with that call's message. Otherwise a load starts only when no text is shown
            // yet, so restored or already loaded content is not fetched again.
            if(enrollmentLoader.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_enrollment_loading));
                progressDialog.show();
            }else if(enrollmentAccept.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_enrollment_accpeting));
                progressDialog.show();
            }else if(textViewEnrollmentContent.getText().toString().isEmpty()){
                enrollmentLoader.doExecute();
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(), "onResume", err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared unconditionally, unlike the embed activity, which checks the current receiver
        // first.
        DEMessagingService.currentReceiver = null;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflter = getMenuInflater();

            // Accept mode gets the accept menu, and view mode gets the plain view menu.
            if(isEnrollmentAcceptView)
                inflter.inflate(R.menu.menu_enrollment_accept, menu);
            else
                inflter.inflate(R.menu.menu_enrollment_view, menu);
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onCreateOptionsMenu",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            // The toolbar up arrow closes the screen.
            if (itemId == android.R.id.home) {
                this.finish();
            } else if (itemId == R.id.menu_accept) {
                doAcceptEnrollment();
            } else if (itemId == R.id.menu_email) {
                Intent intent = new Intent(this, DEEnrollmentEmailView.class);
                intent.putExtra(DEEnrollmentDisplayView.ENROLLMENT_ACCEPT_ID_TAG, isEnrollmentAcceptView);
                // The email screen gets the same mode flag.
                this.startActivityForResult(intent, DEEnrollmentEmailView.REQUEST_CODE_ENROLLMENT_EMAIL);
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onOptionsItemSelected",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            // Ensures the callers exist before the loader is used below.
            this.doInitFragments();
            if(requestCode == DEEnrollmentEmailView.REQUEST_CODE_ENROLLMENT_EMAIL) {
                // Returning from the email screen reloads only if nothing is shown yet.
                if(textViewEnrollmentContent.getText().toString().isEmpty())
                    enrollmentLoader.doExecute();
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onActivityResult",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try{
            super.onSaveInstanceState(outState);

            // Runs after super so the flag and enrollment are added to the same bundle.
            doPostSavedInstance(outState);
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onSaveInstanceState",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {
            if(caller instanceof DEEnrollmentLoader) {
                // Stores the instance that actually started, so later isExecuting checks and
                // retries refer to it.
                enrollmentLoader = (DEEnrollmentLoader) caller;
                progressDialog.setMessage(getString(R.string.msg_enrollment_loading));
                progressDialog.show();
            }else if(caller instanceof DEEnrollmentAccept) {
                enrollmentAccept = (DEEnrollmentAccept) caller;
                progressDialog.setMessage(getString(R.string.msg_enrollment_accpeting));
                progressDialog.show();
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onServiceStart",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        try {
            // Dismissed before branching, so the dialog closes for any caller type.
            progressDialog.dismiss();

            if(caller instanceof DEEnrollmentLoader) {
                enrollmentLoader = (DEEnrollmentLoader) caller;

                // On timeout, the first button retries the load and the second closes the screen,
                // since there is nothing to show.
                DEWindowHelper.showDialogTimeout(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                enrollmentLoader.doExecute();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                DEEnrollmentDisplayView.this.finish();
                            }
                        });
            }else if(caller instanceof DEEnrollmentAccept) {
                enrollmentAccept = (DEEnrollmentAccept) caller;

                // On an accept timeout, retrying repeats the accept. The other button does nothing
                // and leaves the loaded text on screen.
                DEWindowHelper.showDialogTimeout(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    doAcceptEnrollment();
                                }catch (Exception err){
                                    new DEBug(this.getClass().getSimpleName(),"onServiceCancel",err).doReportBug();
                                    DEWindowHelper.showDialogUnexpectedError(DEEnrollmentDisplayView.this, err);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onServiceCancel",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            progressDialog.dismiss();

            if(caller instanceof DEEnrollmentLoader) {
                enrollmentLoader = (DEEnrollmentLoader) caller;

                // On success the text is shown. On error the mapped message is shown, and
                // dismissing it closes the screen.
                if(enrollmentLoader.getServiceResponse().isResponseOk()){
                    this.setContentView();
                }else{
                    DEWindowHelper.showDialogAlert(this, enrollmentLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DEEnrollmentDisplayView.this.finish();
                        }
                    });
                }
            }else if(caller instanceof DEEnrollmentAccept) {
                enrollmentAccept = (DEEnrollmentAccept) caller;

                if(enrollmentAccept.getServiceResponse().isResponseOk()){
                    // After a successful accept, the next screen is started and this one is
                    // finished, so back does not return here.
                    Toast.makeText(this, R.string.msg_enrollment_accpeted, Toast.LENGTH_SHORT).show();
                    this.doCallNextScreen();
                    this.finish();
                }else{
                    // A failed accept keeps the screen open, so the user can try the menu action
                    // again.
                    DEWindowHelper.showDialogAlert(this, enrollmentAccept.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                }
            }
        }catch (Exception err){
            new DEBug(this.getClass().getSimpleName(),"onServiceFinish",err).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, err);
        }
    }

    /**
     * The mode flag is saved every time. The enrollment is saved only when the loader is idle,
     * because a running load has no finished enrollment yet.
     */
    private void doPostSavedInstance(Bundle outState) throws Exception{
        outState.putBoolean(ENROLLMENT_ACCEPT_ID_TAG, this.isEnrollmentAcceptView);

        if(!enrollmentLoader.isExecuting()) {
            outState.putString("enrollment", enrollmentLoader.getEnrollment().save().toString());
        }

        // Dismissed while saving. onResume shows it again if a call is still executing.
        progressDialog.dismiss();
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        DEEnrollment enrollment;

        if (savedInstanceState != null) {
            // Defaults to false if the key is missing.
            isEnrollmentAcceptView = savedInstanceState.getBoolean(ENROLLMENT_ACCEPT_ID_TAG, false);
            if (savedInstanceState.containsKey("enrollment")) {
                enrollment = new DEEnrollment();
                enrollment.load(new JSONObject(savedInstanceState.getString("enrollment")));
                // Handing the restored enrollment to the loader lets doAcceptEnrollment read its
                // document id without a new load. Filling the text also makes onResume skip
                // loading.
                enrollmentLoader.setEnrollment(enrollment);
                this.setContentView();
            }

        }
    }

    private void doInitControls() throws Exception {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so only the service callbacks dismiss it.
        progressDialog.setCancelable(false);
        textViewEnrollmentContent = findViewById(R.id.textViewEnrollmentContent);
        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.preference_header_background));
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Pads the toolbar by the status bar height and grows it by the same amount. At density 3,
        // 56 dp is 168 px, so with a 72 px status bar the toolbar gets a 72 px top padding and a
        // 240 px height.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, statusBarInsets.top, 0, 0);
            float toolbarHeight = TypedValueCompat.dpToPx(56f, view.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = (int) (statusBarInsets.top + toolbarHeight);
            view.setLayoutParams(layoutParams);
            return insets;
        });
    }

    private void doAcceptEnrollment() throws Exception {
        // Copies the document id from the loaded enrollment, so a load must have completed or been
        // restored first.
        enrollmentAccept.setIdDocument(enrollmentLoader.getEnrollment().getIdDocument());
        enrollmentAccept.doExecute();
    }

    private void doCallNextScreen() throws Exception {
        DEConfirmation confirmation = new DEConfirmation(this);
        Intent intent = new Intent();

        // A pending responsible confirmation wins over a student one. With neither pending, the
        // main menu opens.
        if(confirmation.isConfirmResponsible()) {
            intent.putExtra("TAG_RESPONSIBLE_CONFIRM_ID", true);
            intent.setClass(this, DEResponsibleView.class);
        }else if(confirmation.isConfirmStudent()){
            intent.putExtra("TAG_STUDENT_CONFIRM_ID", true);
            intent.setClass(this, DEStudentView.class);
        }else {
            intent.setClass(this, DEMainMenu.class);
        }

        this.startActivity(intent);
    }

    /**
     * Creates each caller only when it is missing, so lifecycle calls reuse instances that may be
     * running.
     */
    private void doInitFragments() throws Exception {
        if(enrollmentLoader == null)
            enrollmentLoader = new DEEnrollmentLoader(this);
        if(enrollmentAccept == null)
            enrollmentAccept = new DEEnrollmentAccept(this);
    }

    /**
     * Only fills the text view from the loader's current enrollment. The layout itself was already
     * set in onCreate.
     */
    private void setContentView() throws Exception {
        textViewEnrollmentContent.setText(enrollmentLoader.getEnrollment().getContent());
    }

    @Override
    public void onPushNotification(RemoteMessage remoteMessage) {

    }
}
