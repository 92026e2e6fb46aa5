/*
 * Builds the main menu from a DEMenuUpdates snapshot. It first uses the copy saved in preferences,
 * then a fresh one from DEMenuUpdatesLoader, fetched again on every resume, push and trip-status
 * broadcast. onServiceFinish dispatches on the caller. Menu answers replace menuUpdates, rerun
 * doSetupMenu and, once only, doShowPopups. Image answers refresh the report card list or the
 * school photo. Answers to loginValidate continue a school switch. Every click goes through
 * onClick, which sends tiles to the white label, change-login rows to doChangeSchool or school
 * selection, and the rest to getShortcutIntent. onResume and onPause register and release the
 * location receiver and the push callback in pairs.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.models.School;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEReportCardAdapter;
import com.zalrato.parents.controlers.DECheckpointAppVersionLoader;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DELogout;
import com.zalrato.parents.controlers.DEMenuUpdatesLoader;
import com.zalrato.parents.controlers.DEReportCardLoader;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.location.DELocationConstants;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.zalrato.parents.whitelabel.DEWhiteLabelInterface;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Main menu: five tiles and a shortcut panel laid out by the flavor's white label, with badges,
 * school photo and popups fed by DEMenuUpdatesLoader.
 */
public class DEMainMenu extends AppCompatActivity implements DEServiceCaller.ServiceCallback, DEPushCallback,
        View.OnClickListener, DECheckpointAppVersionLoader.VersionCodeListener {

    /**
     * Every screen opened from the menu uses this request code, so a logout from any of them
     * (extra "key.reset.register.code") brings the app back to the initial screen.
     */
    private static final int REQUEST_MENU_ITEM = 4101;

    /**
     * The five tiles whose clicks the white label turns into intents.
     */
    private static final int[] TILE_IDS = { R.id.menuCenter, R.id.menuTopLeft, R.id.menuTopRight,
            R.id.menuBottomLeft, R.id.menuBottomRight };

    /**
     * Row i here, text i in CHANGE_LOGIN_TEXT_IDS and otherSchools[i] belong together, so both
     * arrays must keep the same length and order.
     */
    private static final int[] CHANGE_LOGIN_IDS = { R.id.shortcut_change_login_1, R.id.shortcut_change_login_2,
            R.id.shortcut_change_login_3, R.id.shortcut_change_login_4 };

    private static final int[] CHANGE_LOGIN_TEXT_IDS = { R.id.shortcut_change_login_text_1, R.id.shortcut_change_login_text_2,
            R.id.shortcut_change_login_text_3, R.id.shortcut_change_login_text_4 };

    /**
     * Each id gets this activity as its click listener in doInitControls, and its findViewById
     * result is used without a null check, so every id must exist in the layout.
     */
    private static final int[] SHORTCUT_IDS = { R.id.profile, R.id.documents, R.id.shortcut_texts, R.id.shortcut_pdf,
            R.id.shortcut_diary, R.id.shortcut_photo_album, R.id.shortcut_classdiary_events, R.id.shortcut_reportcard,
            R.id.shortcut_medicines, R.id.shortcut_financial, R.id.shortcut_arriving, R.id.cars_shortcut,
            R.id.shortcut_class, R.id.shortcut_classroom, R.id.shortcut_test_results, R.id.shortcut_test_contents,
            R.id.shortcut_access, R.id.shortcut_cameras, R.id.shortcut_market, R.id.shortcut_settings };

    /**
     * Set in onCreate before doInitControls, which uses it to size the tile images.
     */
    private DEWhiteLabelInterface whiteLabel;
    private DEMenuUpdatesLoader menuUpdatesLoader;
    /**
     * Starts as an empty object, so a tile clicked before any data arrives still passes a non-null
     * instance to the white label.
     */
    private DEMenuUpdates menuUpdates = new DEMenuUpdates();
    /**
     * Stays false until saved or fresh data is loaded. doSetupMenu does nothing before then.
     */
    private boolean isMenuLoaded = false;
    /**
     * Makes doShowPopups run only once for this activity instance.
     */
    private boolean isPopupChecked = false;

    /**
     * Set only by doChangeSchool. The service callbacks recognise its answers by comparing the
     * caller's identity with it.
     */
    private DELoginValidate loginValidate;
    /**
     * Refilled by doSetupChangeLogin each time the menu is set up.
     */
    private final ArrayList<School> otherSchools = new ArrayList<>();

    private View shortcutMenu;

    /**
     * A trip that starts, stops or arrives changes the arriving tile, so the menu is asked again.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status reads as 0. Only the three trip statuses below trigger a reload.
            int status = intent.getIntExtra(DELocationConstants.EXTRA_STATUS, 0);
            if (status == DELocationConstants.STATUS_STARTED || status == DELocationConstants.STATUS_FINISHED
                    || status == DELocationConstants.STATUS_ARRIVED)
                doLoadMenuUpdates();
        }
    };

    /**
     * Replaced on each report card opening. Image answers tagged with a DEStudent refresh
     * whichever list is current.
     */
    private DEReportCardAdapter reportCardAdapter;

    /**
     * Sets only the target class, so the caller's extras and flags stay on the intent.
     */
    public static void buildMainMenuIntent(Activity activity, Intent intent) {
        intent.setClass(activity, DEMainMenu.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_main_menu);

            whiteLabel = DEWhiteLabelFactory.getWhiteLabel();

            doInitControls();
            // The saved snapshot fills the menu at once. The fresh request starts in onResume.
            doLoadSavedMenuUpdates();
            doShowSchool();

            // The answer arrives in onVersionCodeLoaded.
            DECheckpointAppVersionLoader versionLoader = new DECheckpointAppVersionLoader(this);
            versionLoader.setVersionCodeListener(this);
            versionLoader.doExecute();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            // The static hook lets push messages reach this menu while it is in the foreground.
            DEMessagingService.currentReceiver = this;
            ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter(DELocationConstants.ACTION_LOCATION_UPDATE),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            // A menu request starts on every resume, including the first one after onCreate.
            doLoadMenuUpdates();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // super.onResume runs even when the setup above failed.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared only if it still points here, so a receiver that another screen set is left in
        // place.
        if (DEMessagingService.currentReceiver == this)
            DEMessagingService.currentReceiver = null;
        // Pairs with the registration in onResume. Without it the receiver would be registered
        // again on every resume.
        unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open shortcut panel. Only a second press leaves the menu.
        if (shortcutMenu != null && shortcutMenu.getVisibility() == View.VISIBLE) {
            shortcutMenu.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The logout flag wins over an arrival message. An arrival of "ARRIVAL_ACTIVATED"
            // shows the on-the-way text, "ANNOUNCE_ARRIVAL" shows the announce text, and any other
            // value shows the cancelled text.
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("key.reset.register.code", false)) {
                doRestartApp();
            } else if (resultCode == RESULT_OK && data != null && data.hasExtra("arrivalMessage")) {
                // DEArrivingView's result, with the texts DEEmbedUI5 shows for it.
                String arrival = data.getStringExtra("arrivalMessage");
                new AlertDialog.Builder(this)
                        .setTitle(R.string.menu_arriving_main)
                        .setMessage("ARRIVAL_ACTIVATED".equals(arrival) ? R.string.menu_arriving_sub_ontheway
                                : "ANNOUNCE_ARRIVAL".equals(arrival) ? R.string.msg_arriving_at_school_announce_description
                                : R.string.menu_arriving_canceled)
                        .setPositiveButton(R.string.viewsA_ok, null)
                        .show();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onPushNotification(RemoteMessage remoteMessage) {
        // The reload is posted to the UI thread because the push callback may run on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLoadMenuUpdates();
            }
        });
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();

            if (id == R.id.menuExtras) {
                shortcutMenu.setVisibility(shortcutMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }

            // A null intent, or one that targets DEMainMenu, is skipped. An intent without a
            // component compares as "" and is started.
            for (int tileId : TILE_IDS) {
                if (id == tileId) {
                    Intent intent = whiteLabel.handleMainMenuClick(this, id, menuUpdates);
                    // The white labels answer unknown ids with the main menu itself.
                    if (intent != null && !DEMainMenu.class.getName().equals(intent.getComponent() == null ? "" : intent.getComponent().getClassName()))
                        startActivityForResult(intent, REQUEST_MENU_ITEM);
                    return;
                }
            }

            // Any other click closes the shortcut panel before it is handled.
            shortcutMenu.setVisibility(View.GONE);

            // With two other schools, rows 0 and 1 switch to them. Row 0 opens the school
            // selection only when there are no other schools, because doSetupChangeLogin hides the
            // other rows left without a school.
            for (int i = 0; i < CHANGE_LOGIN_IDS.length; i++) {
                if (id == CHANGE_LOGIN_IDS[i]) {
                    if (i < otherSchools.size())
                        doChangeSchool(otherSchools.get(i));
                    else
                        startActivity(new Intent(this, DESelectSchoolView.class));
                    return;
                }
            }

            // Null for the report card, which opens a dialog instead, and for ids it doesn't map.
            Intent intent = getShortcutIntent(id);
            if (intent != null)
                startActivityForResult(intent, REQUEST_MENU_ITEM);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onClick", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {
            if (caller instanceof DEMenuUpdatesLoader) {
                findViewById(R.id.mainMenuProgress).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceStart", e).doReportBug();
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        try {
            if (caller instanceof DEMenuUpdatesLoader) {
                findViewById(R.id.mainMenuProgress).setVisibility(View.GONE);
            } else if (caller == loginValidate) {
                DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginValidate.doExecute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if (caller instanceof DEMenuUpdatesLoader) {
                // A failed answer leaves the previous menuUpdates and its screen untouched.
                menuUpdatesLoader = (DEMenuUpdatesLoader) caller;
                findViewById(R.id.mainMenuProgress).setVisibility(View.GONE);

                if (menuUpdatesLoader.getServiceResponse().isResponseOk()) {
                    menuUpdates = menuUpdatesLoader.getMenuUpdates();
                    isMenuLoaded = true;
                    doSetupMenu();
                    doShowPopups();
                }
            } else if (caller instanceof DEServiceCallerURLImageGet && ((DEServiceCallerURLImageGet) caller).getTag() instanceof DEStudent) {
                if (reportCardAdapter != null)
                    reportCardAdapter.notifyDataSetChanged();
            } else if (caller instanceof DEServiceCallerURLImageGet) {
                if (caller.getServiceResponse().isResponseOk()) {
                    DESchoolImageHelper.saveImage(((DEServiceCallerURLImageGet) caller).getImage());
                    // Records which school image is now stored, using the id from the current
                    // menuUpdates.
                    new DEDatabaseParents(this).setImageNo(menuUpdates.getIdSchoolImage());
                    doShowSchool();
                }
            } else if (caller == loginValidate) {
                // A successful login moves on through doCallNextScreen. A failure shows the
                // server's error mapped to a message.
                if (loginValidate.getLogin().getServiceResponse().isResponseOk()) {
                    loginValidate.doCallNextScreen(this);
                } else {
                    DEWindowHelper.showDialogAlert(this, loginValidate.getLogin().getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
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

    @Override
    public void onVersionCodeLoaded(int latestVersionCode, Context context) {
        // The dialog shows only when the installed code is lower than the latest, for example 40
        // against 42, and not for 42 against 42, and never while the activity is finishing.
        if (BuildConfig.VERSION_CODE >= latestVersionCode || isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setMessage(R.string.viewsA_msg_new_version)
                .setPositiveButton(R.string.viewsA_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page through a market URI. openUrl reports the failure
                        // if no app handles it.
                        openUrl("market://details?id=" + getPackageName());
                    }
                })
                .setNegativeButton(R.string.viewsA_later, null)
                .show();
    }

    private void doInitControls() throws Exception {
        shortcutMenu = findViewById(R.id.shortcutMenu);
        findViewById(R.id.menuExtras).setOnClickListener(this);

        for (int id : TILE_IDS)
            findViewById(id).setOnClickListener(this);
        for (int id : CHANGE_LOGIN_IDS)
            findViewById(id).setOnClickListener(this);
        for (int id : SHORTCUT_IDS)
            findViewById(id).setOnClickListener(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the shorter screen side, so the tiles fit in either orientation. On 1080x2340 the
        // size is 1080, and a percentage of 0.3 gives a 324 px image.
        int menuSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        setImageSize(R.id.imageCenter, whiteLabel.getMainMenuCenterImageSizePercentage(this), menuSize);
        setImageSize(R.id.imageTopLeft, whiteLabel.getMainMenuTopLeftImageSizePercentage(this), menuSize);
        setImageSize(R.id.imageTopRight, whiteLabel.getMainMenuTopRightImageSizePercentage(this), menuSize);
        setImageSize(R.id.imageBottomLeft, whiteLabel.getMainMenuBottomLeftImageSizePercentage(this), menuSize);
        setImageSize(R.id.imageBottomRight, whiteLabel.getMainMenuBottomRightImageSizePercentage(this), menuSize);
    }

    private void setImageSize(int imageId, double percentage, int menuSize) {
        View image = findViewById(imageId);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // The cast drops the fraction. Height copies width, so each image is square.
        params.width = (int) (menuSize * percentage);
        params.height = params.width;
        image.setLayoutParams(params);
    }

    /**
     * Shows the last menu state saved by DEMenuUpdatesLoader until the server answers again.
     */
    private void doLoadSavedMenuUpdates() {
        try {
            // Reads the snapshot stored under "MENU_UPDATES". A parse error is reported, and the
            // menu keeps its empty defaults.
            String saved = DEUserPreferences.getString(this, "MENU_UPDATES");
            if (saved != null && !saved.isEmpty()) {
                DEMenuUpdates savedUpdates = new DEMenuUpdates();
                savedUpdates.load(new JSONObject(saved));
                menuUpdates = savedUpdates;
                isMenuLoaded = true;
                doSetupMenu();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "doLoadSavedMenuUpdates", e).doReportBug();
        }
    }

    private void doLoadMenuUpdates() {
        // Skips the request while one is still running, so resume, push and broadcast don't stack
        // requests.
        if (menuUpdatesLoader != null && menuUpdatesLoader.isExecuting())
            return;
        menuUpdatesLoader = new DEMenuUpdatesLoader(this);
        menuUpdatesLoader.doExecute();
    }

    private void doShowSchool() {
        ((TextView) findViewById(R.id.mainMenuSchoolName)).setText(DEUserPreferences.getSchoolName(this));
        ImageView schoolImage = findViewById(R.id.mainMenuSchoolImage);
        schoolImage.setImageBitmap(DESchoolImageHelper.loadImage(this).getRoundedShapeBitmapImage());
    }

    /**
     * The menu's own flags go first so that the white label's setup can override them.
     */
    private void doSetupMenu() throws Exception {
        if (!isMenuLoaded)
            return;

        // Each shortcut is hidden together with its separator. Cameras and market are also hidden
        // for student logins.
        setVisible(R.id.shortcut_classroom, R.id.shortcut_classroom_separator, menuUpdates.isGoogleClassroomEnabled());
        setVisible(R.id.shortcut_cameras, R.id.shortcut_cameras_separator, menuUpdates.isCamerasEnabled() && !menuUpdates.isStudentLogin());
        setVisible(R.id.shortcut_market, R.id.shortcut_market_separator, menuUpdates.isMktEnabled() && !menuUpdates.isStudentLogin());

        whiteLabel.setupMainMenu(this, menuUpdates);
        whiteLabel.setupShortcutMenu(this, menuUpdates);
        whiteLabel.handleMainMenuNotificationUpdate(this, menuUpdates);

        // Custom shortcuts exist only for white labels that give them a click handler.
        int[] customShortcuts = { R.id.customShortcut1, R.id.customShortcut2, R.id.customShortcut3, R.id.customShortcut4 };
        // After the white label's setup, a custom shortcut is visible exactly when it has a click
        // listener.
        for (int id : customShortcuts) {
            View shortcut = findViewById(id);
            shortcut.setVisibility(shortcut.hasOnClickListeners() ? View.VISIBLE : View.GONE);
        }

        // Runs last because it reads the row visibility the white label just set.
        doSetupChangeLogin();
    }

    /**
     * Stored schools other than the current one fill the change-login rows; without stored
     * schools the first row opens the school selection of the register code.
     */
    private void doSetupChangeLogin() throws Exception {
        // Cleared first, so repeated setups don't add duplicates.
        otherSchools.clear();
        ArrayList<School> schools = DEUserPreferences.getSchools(this);
        if (schools != null) {
            for (School school : schools) {
                // Leaves out the school currently logged in, matched by schema name.
                if (!school.getSchemaName().equals(DELogin.getSchemaName(this)))
                    otherSchools.add(school);
            }
        }

        for (int i = 0; i < CHANGE_LOGIN_IDS.length; i++) {
            View row = findViewById(CHANGE_LOGIN_IDS[i]);
            // Rows the white label hid are skipped, but row i still shows otherSchools[i]. If row
            // 0 is hidden, otherSchools[0] appears nowhere.
            if (row.getVisibility() != View.VISIBLE)
                continue;

            TextView text = findViewById(CHANGE_LOGIN_TEXT_IDS[i]);
            // With one other school, row 0 shows its name and the rest are hidden. With none, row
            // 0 shows the select-school text.
            if (i < otherSchools.size()) {
                text.setText(otherSchools.get(i).getName());
            } else if (i == 0) {
                text.setText(R.string.viewsA_shortcut_select_school);
            } else {
                row.setVisibility(View.GONE);
            }
        }
    }

    private void setVisible(int viewId, int separatorId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(separatorId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private Intent getShortcutIntent(int id) {
        Intent intent = null;

        // Timeline shortcuts are answered by the white label, filtered to one post type each.
        if (id == R.id.profile) {
            intent = new Intent(this, DEResponsibleView.class);
        } else if (id == R.id.documents) {
            intent = whiteLabel.getDocumentsIntent(this);
        } else if (id == R.id.shortcut_texts) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_TEXT);
        } else if (id == R.id.shortcut_pdf) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_PDF);
        } else if (id == R.id.shortcut_diary) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_DIARY);
        } else if (id == R.id.shortcut_photo_album) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_ALBUM);
        } else if (id == R.id.shortcut_classdiary_events) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_CLASS_DIARY_EVENT);
        } else if (id == R.id.shortcut_financial) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_FINANCE);
        } else if (id == R.id.shortcut_classroom) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_CLASSROOM);
        } else if (id == R.id.shortcut_test_results) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_TEST_RESULTS);
        } else if (id == R.id.shortcut_test_contents) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_TEST_CONTENTS);
        } else if (id == R.id.shortcut_access) {
            intent = whiteLabel.getFilteredTimeline(this, menuUpdates, DEPost.POST_TYPE_ACCESS);
        } else if (id == R.id.shortcut_reportcard) {
            // Opens a dialog and leaves intent null, so onClick starts nothing.
            doShowReportCard();
        } else if (id == R.id.shortcut_class) {
            intent = new Intent(this, DEEmbedUI5.class);
            intent.putExtra("initialView", "studentTasks");
        } else if (id == R.id.shortcut_medicines) {
            intent = new Intent(this, DEMedicineListView.class);
            putMedicineExtras(intent);
        } else if (id == R.id.shortcut_arriving) {
            intent = new Intent(this, DEArrivingView.class);
        } else if (id == R.id.cars_shortcut) {
            intent = new Intent(this, DECarListView.class);
        } else if (id == R.id.shortcut_cameras) {
            intent = new Intent(this, DECamerasView.class);
        } else if (id == R.id.shortcut_market) {
            intent = new Intent(this, DEMarketView.class);
        } else if (id == R.id.shortcut_settings) {
            intent = new Intent(this, DEPreferenceView.class);
        }

        return intent;
    }

    /**
     * The MAIN_LEFT report card: DEReportCardLoader's time frames, documents and video in
     * DEReportCardAdapter's list, over the menu. A document opens as in DEDocumentsView, and the
     * video's link as a link document does.
     */
    private void doShowReportCard() {
        // A new adapter on each opening, so the image refreshes in onServiceFinish reach the list
        // now on screen.
        reportCardAdapter = new DEReportCardAdapter();
        ListView list = new ListView(this);
        list.setAdapter(reportCardAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A DEDocument opens as a document, a String is the video's link opened in
                // DEWebView, and any other item does nothing.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DEDocument) {
                    DEDocumentsView.openDocument(DEMainMenu.this, (DEDocument) item);
                } else if (item instanceof String) {
                    Intent intent = new Intent(DEMainMenu.this, DEWebView.class);
                    intent.putExtra("urlToOpen", (String) item);
                    intent.putExtra("urlTitle", getString(R.string.video));
                    startActivity(intent);
                }
            }
        });
        // The dialog shows empty at once and is filled when the loader answers.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_report_card)
                .setView(list)
                .setPositiveButton(R.string.viewsA_ok, null)
                .show();

        final DEReportCardLoader loader = new DEReportCardLoader(this);
        loader.setServiceCallback(new DEServiceCaller.ServiceCallback() {
            @Override
            public void onServiceStart(DEServiceCaller caller) {
            }

            @Override
            public void onServiceFinish(DEServiceCaller caller) {
                try {
                    // Success fills the list and returns. A failure closes the dialog and shows
                    // the mapped error. A cancel just closes it.
                    if (caller.getServiceResponse().isResponseOk()) {
                        reportCardAdapter.setTimeFrames(loader.getTimeFrames());
                        reportCardAdapter.addDocuments(loader.getReportCardTypes(), loader.getReportCardVideo());
                        return;
                    }
                    dialog.dismiss();
                    DEWindowHelper.showDialogAlert(DEMainMenu.this,
                            caller.getServiceResponse().getServiceError().getMappedErrorMessage(DEMainMenu.this), null);
                } catch (Exception e) {
                    new DEBug(DEMainMenu.class.getSimpleName(), "doShowReportCard", e).doReportBug();
                    DEWindowHelper.showDialogUnexpectedError(DEMainMenu.this, e);
                }
            }

            @Override
            public void onServiceCancel(DEServiceCaller caller) {
                dialog.dismiss();
            }
        });
        loader.doExecute();
    }

    private void putMedicineExtras(Intent intent) {
        // Read from menuUpdates when called. The forced health check-in sends the same extras.
        intent.putExtra("enable.maintain", menuUpdates.isEnableMaintainMedicines());
        intent.putExtra("guidelines.enable", menuUpdates.isEnableMedicineGuidelines());
        intent.putExtra("guidelines.title", menuUpdates.getMedicineguidelinesTitle());
        intent.putExtra("guidelines.mediaUrl", menuUpdates.getMedicineGuidelinesUrl());
        intent.putExtra("guidelines.fileName", menuUpdates.getMedicineGuidelinesFileName());
    }

    /**
     * Same switch as DESelectSchoolView.onClickItem; the login answer opens the next screen.
     */
    private void doChangeSchool(School school) {
        // Clears the previous login, stores the new school's name and logs in with its register
        // code. onServiceFinish and onServiceCancel pick up the answer through caller ==
        // loginValidate.
        DELogin.resetDefaults(this);
        DEUserPreferences.setSchoolName(this, school.getName());
        loginValidate = new DELoginValidate(this);
        loginValidate.getLogin().setRegisterCode(school.getRegisterCode());
        loginValidate.doExecute();
    }

    private void doRestartApp() {
        Intent intent = new Intent(this, DEInitialView.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so the initial screen becomes the only
        // one. finish() also closes this menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openUrl(String url) {
        try {
            // A failure such as no app for the link is reported without a dialog.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "openUrl", e).doReportBug();
        }
    }

    /**
     * At most one popup after the first answer of the server: the white label's own first, then
     * the menu flags in order of urgency.
     */
    private void doShowPopups() {
        // Runs after the first successful server answer only, because the saved snapshot never
        // calls it. The first matching case wins, so an expired token together with a payment
        // alert shows only the token dialog.
        if (isPopupChecked || isFinishing())
            return;
        isPopupChecked = true;

        if (whiteLabel.showCustomPopups(this, menuUpdates))
            return;

        if (menuUpdates.isTokenExpired()) {
            // Can't be dismissed. OK clears the login parameters and restarts at the initial
            // screen.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.viewsA_msg_token_expired)
                    .setCancelable(false)
                    .setPositiveButton(R.string.viewsA_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DELogout.clearLoginParameters(DEMainMenu.this);
                            doRestartApp();
                        }
                    })
                    .show();
        } else if (menuUpdates.isCheckinEnabled() && menuUpdates.isCheckinForced() && !menuUpdates.isStudentLogin()) {
            Intent intent = new Intent(this, DEHealthCheckin.class);
            putMedicineExtras(intent);
            startActivity(intent);
        } else if (menuUpdates.isContactDataUpdateRequired()) {
            String title = menuUpdates.getRequesDatatUpdateTitle();
            String text = menuUpdates.getRequesDatatUpdateText();
            // Type "student" opens the student screen, and any other type the responsible's. An
            // empty text falls back to the default message.
            final boolean isStudent = "student".equals(menuUpdates.getDataUpdateType());
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(text.isEmpty() ? getString(R.string.viewsA_msg_data_update) : text)
                    .setPositiveButton(R.string.viewsA_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(DEMainMenu.this, isStudent ? DEStudentView.class : DEResponsibleView.class));
                        }
                    })
                    .setNegativeButton(R.string.viewsA_later, null)
                    .show();
        } else if (menuUpdates.showLoginEmailAlert() || menuUpdates.isLoginEmailMandatory()) {
            // A mandatory login e-mail makes the dialog non-cancelable and drops the Later button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.viewsA_msg_login_email_alert)
                    .setCancelable(!menuUpdates.isLoginEmailMandatory())
                    .setPositiveButton(R.string.viewsA_register, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(DEMainMenu.this, DELoginEmailRegisterView.class));
                        }
                    });
            if (!menuUpdates.isLoginEmailMandatory())
                builder.setNegativeButton(R.string.viewsA_later, null);
            builder.show();
        } else if (menuUpdates.isPaymentAlert()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.viewsA_msg_payment_alert)
                    .setNegativeButton(R.string.viewsA_later, null);
            // The open-payment button is added only when there is a payment URL.
            if (!menuUpdates.getPaymentURL().isEmpty()) {
                builder.setPositiveButton(R.string.viewsA_payment_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(menuUpdates.getPaymentURL());
                    }
                });
            }
            builder.show();
        } else if (menuUpdates.getPendingSurveys() != null && menuUpdates.getPendingSurveys().length() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.viewsA_msg_pending_surveys)
                    .setPositiveButton(R.string.viewsA_answer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(whiteLabel.getFilteredTimeline(DEMainMenu.this, menuUpdates, DEPost.POST_TYPE_SURVEY));
                        }
                    })
                    .setNegativeButton(R.string.viewsA_later, null)
                    .show();
        }
    }
}
