/*
 * Shows an enrollment's content fetched from a service and lets the user send it to an e-mail
 * address typed into a field. Two service callers, a loader and a sender, are created once with
 * this activity as their callback; onResume starts the load while the content view is still empty,
 * and the menu send item or the keyboard Done action starts the send. The start, cancel and finish
 * callbacks show or dismiss one shared progress dialog, store the reporting caller back into its
 * field and react to the result. The typed e-mail and, once loaded, the enrollment JSON survive
 * recreation through the saved-instance bundle.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEEnrollmentEmail;
import com.zalrato.parents.controlers.DEEnrollmentLoader;
import com.zalrato.parents.models.DEEmail;
import com.zalrato.parents.models.DEEnrollment;

import org.json.JSONObject;

/**
 * Implements the editor listener so the e-mail field's Done key sends, and the service callback so
 * both callers report their progress back to this activity.
 */
public class DEEnrollmentEmailView extends Activity implements TextView.OnEditorActionListener, DEServiceCaller.ServiceCallback {

    /* Request declarations */
    public static final int REQUEST_CODE_ENROLLMENT_EMAIL = 101022;

    /**
     * Intent extra read as a boolean in onCreate; a launch with no extras, or without this key,
     * counts as false.
     */
    public static final String ENROLLMENT_ACCEPT_ID_TAG = "TAG_ENROLLMENT_ACCEPT_ID";

    /**
     * Set once in onCreate and only used there to pick the theme.
     */
    private Boolean isEnrollmentAcceptView;

    /* Fragments */
    private DEEnrollmentLoader enrollmentLoader;
    /**
     * Sender of the enrollment; the service callbacks overwrite it with whichever
     * DEEnrollmentEmail instance reports, so it always points at the caller actually in use.
     */
    private DEEnrollmentEmail enrollmentEmail;

    /* Controls */
    private EditText editTextEnrollmentEmail;
    /**
     * Empty text here is what onResume takes as "not loaded yet"; it is filled only by the
     * no-argument setContentView().
     */
    private TextView textViewEnrollmentContent;
    /**
     * One progress dialog is shared by both service calls; only its message tells which call is
     * running.
     */
    private

    /* Attributes */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);

            isEnrollmentAcceptView = (getIntent().getExtras() != null &&
                    getIntent().getExtras().getBoolean(ENROLLMENT_ACCEPT_ID_TAG,false));

            // The theme is set before the layout is inflated so that the inflated views pick it
            // up.
            if(isEnrollmentAcceptView) {
                setTheme(R.style.diary_Theme);
            } else {
                setTheme(R.style.prefActivity_Theme);
            }

            /* Set the view screen */
            setContentView(R.layout.view_enrollment_email);

            /* Initializes the fragment */
            doInitFragments();

            /* Initializes the view controls */
            doInitControls();

            /* Loads the instance*/
            doLoadSavedInstance(savedInstanceState);

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

    }

    @Override
    protected void onResume() {

        try {

            // The callers are created only when null, so on a normal first run, after onCreate,
            // this changes nothing.
            doInitFragments();

            // The dialog is shown again here because doPostSavedInstance dismisses it whenever
            // state is saved. A running load wins over a running send, and a new load starts only
            // when neither runs and the content is empty; after a restore that refilled the text,
            // nothing is reloaded.
            if(enrollmentLoader.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_enrollment_loading));
                progressDialog.show();
            }
            else if(enrollmentEmail.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_email_sending));
                progressDialog.show();
            }
            else if (textViewEnrollmentContent.getText().toString().isEmpty()) {
                enrollmentLoader.doExecute();
            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

        // Placed after the try so the super call runs even if the block above threw.
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            getMenuInflater().inflate(R.menu.menu_enrollment_email, menu);

        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            int itemId = item.getItemId();
            // Both branches handle the item themselves, yet the super result is still returned for
            // every item.
            if(itemId == android.R.id.home) {
                finish();
            }
            else if(itemId == R.id.menu_send) {
                doSendEnrollment();
            }

        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {

            super.onSaveInstanceState(outState);
            // Runs after the super call so the framework's view state and these extra keys land in
            // the same bundle.
            doPostSavedInstance(outState);

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {

            if(v.getId() == R.id.editTextEnrollmentEmail) {
                // Masking separates the action bits from the IME flag bits in actionId; only Done
                // on the e-mail field is consumed with true, every other action falls through to
                // false.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    doSendEnrollment();
                    return true;
                }
            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onEditorAction", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

        return false;

    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

        try {

            // Showing the dialog here, rather than where doExecute is called, covers every start,
            // including the retries launched from the timeout dialog.
            if(caller instanceof DEEnrollmentLoader) {
                this.enrollmentLoader = (DEEnrollmentLoader)caller;
                progressDialog.setMessage(getString(R.string.msg_enrollment_loading));
                progressDialog.show();
            }
            else if(caller instanceof DEEnrollmentEmail) {
                this.enrollmentEmail = (DEEnrollmentEmail)caller;
                progressDialog.setMessage(getString(R.string.msg_email_sending));
                progressDialog.show();
            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {

        try {

            // Dismissed before the type check so the dialog closes for any caller.
            progressDialog.dismiss();

            if(caller instanceof DEEnrollmentLoader) {

                this.enrollmentLoader = (DEEnrollmentLoader)caller;

                // First button retries the same load on the stored loader; the second closes the
                // screen.
                DEWindowHelper.showDialogTimeout(DEEnrollmentEmailView.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                enrollmentLoader.doExecute();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

            }
            else if(caller instanceof DEEnrollmentEmail) {

                this.enrollmentEmail = (DEEnrollmentEmail)caller;

                DEWindowHelper.showDialogTimeout(DEEnrollmentEmailView.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The retry goes through doSendEnrollment, so the current
                                    // field text is checked again; the own try is needed because
                                    // this listener runs later, outside the outer try.
                                    doSendEnrollment();
                                }
                                catch (Exception ex)
                                {
                                    new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
                                    DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {

        try {

            progressDialog.dismiss();

            if(caller instanceof DEEnrollmentLoader) {

                this.enrollmentLoader = (DEEnrollmentLoader) caller;

                /* Check if the response was Ok */
                if (!enrollmentLoader.getServiceResponse().isResponseOk()) {

                    // A failed load leaves nothing to show, so the alert's button closes the
                    // activity, and the return skips filling the content.
                    DEWindowHelper.showDialogAlert(DEEnrollmentEmailView.this,
                            enrollmentLoader.getServiceResponse().getServiceError().getMappedErrorMessage(DEEnrollmentEmailView.this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });

                    return;

                }

                /* Update the view with the response */
                setContentView();

            }
            else if(caller instanceof DEEnrollmentEmail) {

                this.enrollmentEmail = (DEEnrollmentEmail) caller;

                // Clears the last field error before the new response is judged, so a success or
                // an internal error leaves no stale message under the field.
                editTextEnrollmentEmail.setError(null);

                /* Check if the response was Ok */
                if (!enrollmentEmail.getServiceResponse().isResponseOk()) {

                    // Internal errors go to a dialog whose button does nothing, keeping the user
                    // on the screen to try again; any other error is attached to the e-mail field
                    // as an input problem.
                    if(enrollmentEmail.getServiceResponse().getServiceError().isInternalError()) {

                        DEWindowHelper.showDialogAlert(DEEnrollmentEmailView.this,
                                enrollmentEmail.getServiceResponse().getServiceError().getMappedErrorMessage(DEEnrollmentEmailView.this),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                    }
                    else {
                        editTextEnrollmentEmail.setError(enrollmentEmail.getServiceResponse().getServiceError().getMappedErrorMessage(DEEnrollmentEmailView.this));
                    }

                    return;

                }

                // On success the user is told by a short toast and the screen closes with no
                // result set.
                Toast.makeText(DEEnrollmentEmailView.this, R.string.msg_email_sent, Toast.LENGTH_SHORT).show();
                finish();

            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEEnrollmentEmailView.this, ex);
        }

    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle)
     *
     * @param outState - Bundle to put any state
     * @throws Exception - Returns error if an exception occurs
     */
    private void doPostSavedInstance(Bundle outState) throws Exception {

        /* Stores all the controls */
        outState.putString(Integer.toString(editTextEnrollmentEmail.getId()), editTextEnrollmentEmail.getText().toString());

        // While the load runs there is no result yet, so nothing is stored; the content then stays
        // empty in the next instance and onResume loads again.
        if(!enrollmentLoader.isExecuting()) {
            outState.putString("enrollment", enrollmentLoader.getEnrollment().save().toString());
        }

        // Dismissed because the activity may be destroyed after saving; onResume shows it again if
        // a call is still running.
        progressDialog.dismiss();

    }

    /**
     * This method is called when an activity is re-initialized after previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). or null if there was no previous state.
     *
     * @param savedInstanceState - Bundle of any state
     * @throws Exception - Returns error if an exception occurs
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {

        // Null on a first launch, so nothing is restored and onResume starts the load.
        if(savedInstanceState != null) {

            /* Restores all the controls */
            editTextEnrollmentEmail.setText(savedInstanceState.getString(Integer.toString(editTextEnrollmentEmail.getId())));

            // The key is present only if the loader was idle at save time; the rebuilt model is
            // handed to the loader so later saves and setContentView() read it, and the filled
            // text stops onResume from reloading.
            if(savedInstanceState.containsKey("enrollment")) {
                DEEnrollment enrollment = new DEEnrollment();
                enrollment.load(new JSONObject(savedInstanceState.getString("enrollment")));
                enrollmentLoader.setEnrollment(enrollment);
                setContentView();
            }

        }

    }

    /**
     * This method initializes the controls of the view.
     *
     * @throws Exception - Returns error if an exception occurs
     */
    private void doInitControls() throws Exception {

        /* Initialize the dialog to be showed when loading data */
        this.progressDialog = new ProgressDialog(this);
        // Not cancelable, so the back key or a touch outside cannot close it; only the service
        // callbacks and the state save dismiss it.
        this.progressDialog.setCancelable(false);

        /* Defines the controls */
        this.textViewEnrollmentContent = findViewById(R.id.textViewEnrollmentContent);
        // Works only because onCreate inflates the layout before calling this method.
        this.editTextEnrollmentEmail = findViewById(R.id.editTextEnrollmentEmail);

        /* Catches the keyboard return event for your email text */
        this.editTextEnrollmentEmail.setOnEditorActionListener(this);

    }

    /**
     * Checks only that the field is not empty, with no format check here; on empty it sets an
     * error on the field and starts nothing, otherwise it passes the typed address to the sender
     * and starts it, and the callbacks handle the rest.
     */
    private void doSendEnrollment() throws Exception {

        if(editTextEnrollmentEmail.getText().toString().isEmpty()) {
            editTextEnrollmentEmail.setError(getText(R.string.msg_err_email_empty));
            return;
        }

        // Clears a previous error before the call so the field shows only the outcome of this
        // send.
        editTextEnrollmentEmail.setError(null);

        /* Sets the e-mail the enrollment is sent to */
        this.enrollmentEmail.setEmail(new DEEmail(editTextEnrollmentEmail.getText().toString()));

        /* Executes the enrollment e-mail call */
        this.enrollmentEmail.doExecute();

    }

    /**
     * Creates each caller lazily with this activity as callback; the null checks keep one instance
     * of each per activity across repeated onResume calls.
     */
    private void doInitFragments() throws Exception {

        if(enrollmentLoader == null) {
            enrollmentLoader = new DEEnrollmentLoader(this);
        }

        if(enrollmentEmail == null) {
            enrollmentEmail = new DEEnrollmentEmail(this);
        }

    }

    /**
     * Shows the content of the loaded enrollment.
     *
     * @throws Exception - Returns error if an exception occurs
     */
    private void setContentView() throws Exception {
        // A no-argument overload, separate from Activity.setContentView(int); it reads the
        // loader's current enrollment, so a finished load or a restore must have set one first.
        textViewEnrollmentContent.setText(enrollmentLoader.getEnrollment().getContent());
    }

}
