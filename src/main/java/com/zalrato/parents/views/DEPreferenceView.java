/*
 * Drives a settings screen: it wires buttons and a switch to local preferences, media cleanup,
 * push-token regeneration, account deletion and sign-out, and reacts to the results of background
 * service calls. Service objects are built with this activity and report back through the
 * ServiceCallback methods: onServiceStart shows the progress bar, onServiceCancel or
 * onServiceFinish hides it, and onServiceFinish branches on the service's concrete type. The
 * logout field is created lazily by doInitFragments and reassigned whenever a DELogout reports
 * back, so the reset menu item, account deletion and the timeout retry share one instance. A
 * successful logout clears school data and returns RESULT_OK with a reset flag to the calling
 * screen.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DESwitch;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEClassroomStatusLoader;
import com.zalrato.parents.controlers.DEClassroomSummaryFrequencyLoader;
import com.zalrato.parents.controlers.DEClassroomSummaryFrequencyRecorder;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DELogout;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.controlers.DEServiceGenericResponsible;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.messaging.DEMessagingUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the enrollment, about, classroom frequency and delete-account
 * buttons, and as the callback for the services it starts.
 */
public class DEPreferenceView extends AppCompatActivity implements View.OnClickListener,
                                                                     DEServiceCaller.ServiceCallback {

    /**
     * Request code for the detail screens; onActivityResult does not compare against it and only
     * re-runs doInitFragments.
     */
    private final int DETAIL_SCREEN_REQUEST = 905030;

    /**
     * Null until doInitFragments runs, then replaced by the DELogout instance reported in each
     * service callback.
     */
    private DELogout logout;

    /**
     * Built in doInitControls; its access is revoked before each logout so the app's Google
     * authorization is removed along with the session.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Loaded from user preferences on a fresh start and from the saved-state bundle after
     * recreation.
     */
    private String registerCodePref;

    /**
     * Shown when a service starts or a push token reset begins; hidden on cancel, on finish and
     * when state is saved.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Order matters: the layout must be set before doInitControls looks up views, and
        // doInitFragments must create the logout service before any menu or dialog handler can run
        // it.
        try {

            super.onCreate( savedInstanceState );

            setContentView( R.layout.view_preference );

            doInitFragments();

            doInitControls();

            doLoadSavedInstance( savedInstanceState );

        } catch ( Exception exception ) {

            // Any failure during setup is reported and shown as an error dialog instead of
            // crashing the activity; the same pattern guards every lifecycle and callback method
            // below.
            new DEBug( getClass().getSimpleName(), "onCreate", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }
    }

    @Override
    protected void onResume() {
        try {

            // Recreates the logout service if it is missing, then asks the server whether
            // classroom is enabled; onServiceFinish shows or hides the classroom frequency rows
            // from the answer.
            doInitFragments();

            new DEClassroomStatusLoader( this ).doExecute();

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onResume", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

        // Runs after the work and also when it threw, because the catch above swallows the
        // exception.
        super.onResume();

    }

    public boolean onCreateOptionsMenu( Menu menu ) {

        try {

            getMenuInflater().inflate( R.menu.menu_preference, menu );

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onCreateOptionsMenu", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

        return super.onCreateOptionsMenu( menu );

    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem menuItem ) {

        try {

            int id = menuItem.getItemId();

            // The toolbar's up arrow arrives as android.R.id.home and closes the screen without
            // setting a result.
            if ( id == android.R.id.home ) {

                finish();

            } else if ( id == R.id.menu_reset ) {

                // Only the positive button resets: it revokes Google access and runs logout, whose
                // outcome is handled in onServiceFinish under DELogout; the negative button just
                // dismisses.
                DEWindowHelper.showDialogConfirm( this, getString( R.string.qst_reset_register_code ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {

                                mGoogleSignInClient.revokeAccess();

                                logout.doExecute();

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                            }
                        } );

            }

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onOptionsItemSelected", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

        // Returns whatever the superclass returns, so the handled items are not reported as
        // consumed here.
        return super.onOptionsItemSelected( menuItem );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        try {

            // Superclass first so the view hierarchy state is saved, then the register code is
            // added to the same bundle.
            super.onSaveInstanceState( outState );

            doPostSavedInstance( outState );

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onSaveInstanceState", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        try {

            // Returning from a detail screen only ensures the logout service exists; request code,
            // result code and data are not examined.
            doInitFragments();

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onActivityResult", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick( View view ) {

        try {

            // Each case starts work whose result arrives later, through the launched screen or
            // through the service callbacks.
            switch ( view.getId() ) {

                case R.id.enrollment: {

                    startActivityForResult(
                            new Intent( getApplicationContext(), DEEnrollmentDisplayView.class ),
                            DETAIL_SCREEN_REQUEST );

                    break;

                }

                case R.id.about: {

                    startActivityForResult(
                            new Intent( getApplicationContext(), DEAboutView.class ),
                            DETAIL_SCREEN_REQUEST );

                    break;

                }

                case R.id.classroom_frequency: {

                    // The loader fetches the stored summary frequency; onServiceFinish then opens
                    // the choose dialog preselected with that value.
                    new DEClassroomSummaryFrequencyLoader( this ).doExecute();

                    break;

                }

                case R.id.delete_account_button:
                    // After confirmation, a one-off service call asks the gateway to delete the
                    // login account; only a true "response" field revokes Google access and logs
                    // out, and the final logout result is handled in onServiceFinish.
                    DEWindowHelper.showDialogConfirm(this, getString(R.string.deleteAccountMessage),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    new DEServiceGenericResponsible(DEPreferenceView.this) {

                                        @Override
                                        public void fillServiceParameters() throws JSONException {

                                            // Fills the fields the base class uses for the call:
                                            // the gateway base address plus a fixed script path,
                                            // and the remote class and method names.
                                            serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                                            serviceClassName = "loginEmailService";
                                            serviceMethodName = "deleteLoginAccount";

                                        }

                                        @Override
                                        public void onResponseOk(JSONObject jsonResponse) throws Exception {

                                            // org.json getBoolean throws JSONException when
                                            // "response" is absent or not a boolean; a false value
                                            // leaves the user signed in with no message from this
                                            // handler.
                                            if (jsonResponse.getBoolean("response")) {

                                                mGoogleSignInClient.revokeAccess();
                                                logout.doExecute();

                                            }

                                        }

                                    }.doExecute();

                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    break;

            }

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onClick", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }
    }

    @Override
    public void onServiceStart( DEServiceCaller service ) {

        // Set before the try, so the bar is visible even if the rest of the callback fails, until
        // cancel or finish hides it.
        progressBar.setVisibility( View.VISIBLE );

        try {

            DEServiceCaller controler = service;

            // Keeps the logout field pointing at the instance that is actually running, so later
            // retries reuse it.
            if ( controler instanceof DELogout ) {

                logout = (DELogout) controler;

            }

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onServiceStart", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

    }

    @Override
    public void onServiceCancel( DEServiceCaller service ) {

        // A cancelled logout is shown as a timeout with a retry choice; the positive button
        // re-runs the same logout, the negative one leaves the user signed in. Other cancelled
        // services only hide the progress bar.
        progressBar.setVisibility( View.GONE );

        try {

            DEServiceCaller controler = service;

            if ( controler instanceof DELogout ) {

                logout = (DELogout) controler;

                DEWindowHelper.showDialogTimeout( this,

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {

                                try {

                                    logout.doExecute();

                                }
                                catch ( Exception exception ) {
                                    // Inside the anonymous listener getClass() names the listener
                                    // class, not this activity.
                                    new DEBug(getClass().getSimpleName(), "onServiceCancel", exception ).doReportBug();
                                    DEWindowHelper.showDialogUnexpectedError( DEPreferenceView.this, exception );
                                }

                            }

                        },

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which ) {
                                // do nothing
                            }

                        }

                );

            }

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onServiceCancel", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

    }

    @Override
    public void onServiceFinish( DEServiceCaller service ) {

        progressBar.setVisibility( View.GONE );

        try {

            // Login validation is started by the push token reset; success only shows a toast.
            // This check is separate from the chain below, which handles the other service types.
            if (service instanceof DELoginValidate) {

                DELoginValidate login = (DELoginValidate) service;

                if ( login.getServiceResponse().isResponseOk() ) {

                    Toast.makeText( this, R.string.push_token_generated, Toast.LENGTH_SHORT ).show();

                }

            }

            // On success the school image file and the stored image and school rows are cleared,
            // then the screen closes returning RESULT_OK with "key.reset.register.code" set to
            // true for the caller to act on.
            if ( service instanceof DELogout ) {

                logout = (DELogout) service;

                if ( logout.getServiceResponse().isResponseOk() ) {

                    DESchoolImageHelper.deleteImage();

                    DEDatabaseParents database = new DEDatabaseParents(this);

                    database.doResetImage();

                    database.doResetSchool();

                    Intent intent = new Intent();

                    intent.putExtra( "key.reset.register.code", true );

                    setResult( RESULT_OK, intent );

                    finish();

                } else {

                    // Failure shows the server error mapped to a readable message for this
                    // context; the button only dismisses.
                    DEWindowHelper.showDialogAlert( this,
                            logout.getServiceResponse().getServiceError().getMappedErrorMessage( this ),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                }
                            } );

                }

            } else if ( service instanceof DEClassroomStatusLoader ) {

                // Header and button follow the same flag; when disabled both use GONE so they take
                // no space in the layout.
                boolean enabled = ( ( DEClassroomStatusLoader ) service ).isClassroomEnabled();

                findViewById( R.id.classroom_frequency_header ).setVisibility( enabled ? View.VISIBLE : View.GONE );
                findViewById( R.id.classroom_frequency        ).setVisibility( enabled ? View.VISIBLE : View.GONE );

            } else if ( service instanceof DEClassroomSummaryFrequencyLoader ) {

                showFrequencyChooseDialog( ( ( DEClassroomSummaryFrequencyLoader ) service ).getSummaryFrequency() );

            } else if ( service instanceof DEClassroomSummaryFrequencyRecorder ) {

                // Only success is acknowledged; a failed save shows nothing here.
                if ( service.getServiceResponse().isResponseOk() ) {

                    Toast.makeText( this, R.string.classroom_summary_frequency_saved, Toast.LENGTH_SHORT ).show();

                }

            }

        } catch ( Exception exception ) {

            new DEBug( getClass().getSimpleName(), "onServiceFinish", exception ).doReportBug();

            DEWindowHelper.showDialogUnexpectedError( this, exception );

        }

    }

    /**
     * Creates the logout service once; repeated calls from onCreate, onResume and onActivityResult
     * keep the existing instance.
     */
    private void doInitFragments() throws Exception {

        if ( logout == null ) {

            logout = new DELogout( this );

        }

    }

    /**
     * Must run after setContentView because every lookup here expects its view to exist; a missing
     * id throws and reaches onCreate's handler.
     */
    private void doInitControls() throws Exception {

        Button enrollment = (Button) findViewById( R.id.enrollment );

        enrollment.setOnClickListener( this );

        Button about = (Button) findViewById ( R.id.about );

        about.setOnClickListener( this );

        progressBar = (ProgressBar) findViewById( R.id.progressbar );

        Button classroomFrequencyButton = findViewById( R.id.classroom_frequency );

        classroomFrequencyButton.setOnClickListener( this );

        // Requests an ID token for the client id held in resources; in this screen the client is
        // used only to revoke access.
        GoogleSignInOptions sign = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, sign);

        DESwitch deSwitchAlbumSave = (DESwitch) findViewById(R.id.save_in_gallery);

        // Defaults to true when the preference was never set; each toggle writes the new value at
        // once.
        deSwitchAlbumSave.setChecked(DEUserPreferences.getBoolean(this, "ENABLE_SAVE_IN_GALLERY", true));
        deSwitchAlbumSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                DEUserPreferences.setBoolean(buttonView.getContext(), "ENABLE_SAVE_IN_GALLERY", isChecked);

            }
        });

        DEButton clearMediaButton = (DEButton) findViewById(R.id.clearMediaButton);

        // Confirmation asks DEFileManager.clearMedia to clear media for the Pictures and Movies
        // directory types and then shows a success toast; Cancel passes a null listener, which
        // just dismisses the dialog.
        clearMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(DEPreferenceView.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle(R.string.remove_media_title)
                        .setMessage(R.string.remove_media_text)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                DEFileManager.clearMedia(DEPreferenceView.this, Environment.DIRECTORY_PICTURES);
                                DEFileManager.clearMedia(DEPreferenceView.this, Environment.DIRECTORY_MOVIES);

                                Toast.makeText(DEPreferenceView.this, "Arquivos removidos com sucesso", Toast.LENGTH_SHORT).show();

                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

            }

        });

        // Below Android 10 (API 29) the gallery switch and media cleanup button are hidden, so
        // these settings are only offered on Q and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            clearMediaButton.setVisibility(View.GONE);
            deSwitchAlbumSave.setVisibility(View.GONE);

        }

        DEButton resetPushTokenButton = (DEButton) findViewById(R.id.resetPushTokenButton);

        resetPushTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows progress, generates a new push token, and runs login validation only when
                // the token listener fires; that validation's finish callback shows the toast and
                // hides the bar.
                progressBar.setVisibility( View.VISIBLE );

                final DELoginValidate login = new DELoginValidate( DEPreferenceView.this );

                DEMessagingUtil.generateToken(DEPreferenceView.this, new DEMessagingUtil.PustTokenListener() {

                    @Override
                    public void OnNewToken() {

                        login.doExecute();

                    }

                } );

            }

        });

        findViewById( R.id.delete_account_button ).setOnClickListener( this );

        DETransparentNavigation.setTransparentNavigation( this );

        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitleTextColor( ContextCompat.getColor( this, R.color.white ) );

        getWindow().setStatusBarColor( ContextCompat.getColor( this, R.color.preference_header_background ) );

        // The toolbar becomes the action bar; enabling home-as-up produces the android.R.id.home
        // item handled in onOptionsItemSelected.
        setSupportActionBar( toolbar );

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        // Pads the toolbar by the status bar height and grows it to match, e.g. a 24 px status bar
        // at density 2 gives 24 + 112 = 136 px; the insets are returned unchanged so other views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener( toolbar, (v, windowInsets) -> {
            Insets statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBar.top, 0, 0);

            float heightInPixels = statusBar.top + TypedValueCompat.dpToPx( 56, v.getContext().getResources().getDisplayMetrics() );

            ViewGroup.LayoutParams params = v.getLayoutParams();

            params.height = (int ) heightInPixels;

            v.setLayoutParams( params );

            return windowInsets;
        });

    }

    /**
     * The "registerCode" key must match the one read in doLoadSavedInstance.
     */
    private void doPostSavedInstance( Bundle outState ) throws Exception {

        outState.putString( "registerCode", registerCodePref );

        progressBar.setVisibility( View.GONE );

    }

    private void doLoadSavedInstance( Bundle savedInstanceState) throws Exception {

        // A null bundle means a fresh start, so the code comes from preferences; otherwise the
        // saved value is used, which is null if none was stored.
        if ( savedInstanceState == null ) {

            registerCodePref = DEUserPreferences.getRegisterCode( this );

        } else {

            registerCodePref = savedInstanceState.getString( "registerCode" );

        }

    }

    /**
     * Maps stored values to list positions: 1 preselects Daily (index 0), any other value
     * preselects Weekly (index 1), e.g. a stored 7 or 0 both show Weekly. Picking index 0 saves 1
     * and index 1 saves 7; the choice is recorded immediately, the dialog dismissed, and the saved
     * toast comes from onServiceFinish.
     */
    private void showFrequencyChooseDialog( int storedFrequency ) {

        String frequencyOptions[] = {
                getResources().getString( R.string.classroom_summary_frequency_daily  ),
                getResources().getString( R.string.classroom_summary_frequency_weekly )
        };

        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder( this );

        alertBuilder.setTitle( R.string.choose_classroom_summary_frequency )
                    .setSingleChoiceItems( frequencyOptions,
                                             storedFrequency == 1 ? 0 : 1,
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick( DialogInterface dialogInterface, int chosenFrequencyIndex ) {

                                                     new DEClassroomSummaryFrequencyRecorder( DEPreferenceView.this, chosenFrequencyIndex == 0 ? 1 : 7 ).doExecute();

                                                     dialogInterface.dismiss();

                                                 }
                                             }
                    );

        android.app.AlertDialog alert = alertBuilder.create();

        alert.show();

    }

}
