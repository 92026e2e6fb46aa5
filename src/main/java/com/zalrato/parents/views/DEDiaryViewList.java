/*
 * Shows a student's diary for one date as a grouped expandable list, lets the user switch student
 * or date, and sends changed activities to the service. onCreate prepares the loader, adapter,
 * recorder and views, then either starts a diary load or rebuilds the screen from JSON saved in
 * the Bundle. Loader and recorder results arrive through the ServiceCallback methods, which
 * refresh the student header, the adapter and the menu. The isActive and isReloadPending flags let
 * a load that finishes after the state is saved be run again on the next onResume. A push message
 * received while the screen is resumed also triggers a reload.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEDiaryActivitiesAdapter;
import com.zalrato.parents.controlers.DEDiaryLoader;
import com.zalrato.parents.controlers.DEDiaryRecorder;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DEDiaryActivity;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * DEDiaryViewList
 *
 * Mostra o diário do filho com uma lista agrupada por categorias de atividades.
 */
public class DEDiaryViewList extends Activity
    implements DEServiceCaller.ServiceCallback,
               View.OnClickListener,
               DatePickerDialog.OnDateSetListener,
               DialogInterface.OnDismissListener,
    DEPushCallback {

    //-----------------------------------------------------------------
    private static final long INVALID_STUDENT_ID = Long.MAX_VALUE;
    /**
     * Request code that onActivityResult matches to recognise the reply from
     * DEStudentSelectionListView.
     */
    private static final int REQUEST_STUDENT_LIST = 3001;

    /**
     * Starts at INVALID_STUDENT_ID; after a successful load, if the list has no student with this
     * id, the first student in the list becomes current.
     */
    private Long idStudent = INVALID_STUDENT_ID;
    /**
     * Replaced by the loader's list on each successful load, and serialised both into the saved
     * Bundle and into the intent for the student picker.
     */
    private DEStudentList studentList = new DEStudentList();
    /**
     * Date whose diary is shown; it is passed to the loader and to the recorder, and its string
     * form is saved in the Bundle.
     */
    private DEDate diaryDate = new DEDate();
    /**
     * Holds the date picked in the dialog until onDismiss compares it with diaryDate.
     */
    private DEDate newDate = new DEDate();

    //--- controls ----------------------------------------------------
    private ProgressDialog progressDialog;
    /**
     * Header view for the current student; its name button is the only view this activity handles
     * clicks for.
     */
    private DEStudentSelectionComponent studentSelection;
    /**
     * Last menu given to onCreateOptionsMenu or onPrepareOptionsMenu, kept so setDateTitle can
     * rename the date item; null until the menu is first built.
     */
    private Menu menu;
    private Boolean isResetImage;
    /**
     * Set by doInitFragments and cleared after the state is saved; onServiceFinish applies no
     * result while false (a diary result only marks a reload), so views are not updated after
     * onSaveInstanceState.
     */
    private boolean isActive = false;
    /**
     * Set when a diary load finishes while isActive is false; onResume then loads the diary again.
     */
    private boolean isReloadPending = false;

    //--- callers -----------------------------------------------------
    private ExpandableListView expandableListGroups;
    /**
     * Created once in doInitFragments and set to the diary of the current student whenever the
     * student or the loaded data changes.
     */
    private DEDiaryActivitiesAdapter diaryAdapter;
    /**
     * Created once in doInitFragments; the service callbacks reassign it to the DEDiaryLoader
     * instance they receive.
     */
    private DEDiaryLoader diaryLoader;
    /**
     * Created in doInitControls; doRecordChanges skips a new save while it is still executing.
     */
    private DEDiaryRecorder recorder;

    @Override
    public void onPushNotification(RemoteMessage message) {
        // The reload runs on the UI thread, whichever thread delivered the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                diaryLoader.doExecute();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: doInitFragments creates the adapter and loader that doInitControls
        // attaches to the list and doLoadSavedInstance uses, and setContentView must come first so
        // the views can be found. Any exception is reported and shown as an error dialog.
        try
        {
            //--- parent --------------------------------------------------
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_diary_list);

            //--- callers -------------------------------------------------
            doInitFragments();

            //--- controles -----------------------------------------------
            doInitControls();

            //--- load saved ----------------------------------------------
            doLoadSavedInstance(savedInstanceState);
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onCreate", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onResume() {
        try{
            // Registers this instance for push messages; onPause clears it again only while it
            // still points here.
            DEMessagingService.currentReceiver = this;
            doInitFragments();
            // A load still running only gets its dialog text refreshed; otherwise a load that
            // finished while the screen was inactive is run again.
            if (diaryLoader.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_diary_loading));
            }
            else if (isReloadPending) {
                isReloadPending = false;
                diaryLoader.doExecute();
            }
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onResume", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // Called after the try block, so the parent's onResume runs even when the block above
        // fails.
        super.onResume();
    }

    /**
     * onCreateOptionsMenu
     * Cria o menu padrão
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_diary_default, menu);

            // Kept so setDateTitle can show diaryDate as the date item's title.
            this.menu = menu;
            setDateTitle();
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return (super.onCreateOptionsMenu(menu) );
    }

    /**
     * onOptionsItemSelected
     * Chamado quando alguma opção do menu é escolhida
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            switch(item.getItemId()) {
                case android.R.id.home:
                    // ID for the Up button
                    this.onBackPressed();
                    break;
                case R.id.menu_change_date:
                    // The picker starts at the shown diary date; this activity is both its date
                    // listener and its dismiss listener, so a picked date is only applied when the
                    // dialog closes.
                    DatePickerDialog datePicker = new DatePickerDialog(this, this, this.diaryDate.getYear(), this.diaryDate.getMonth(), this.diaryDate.getDay());
                    datePicker.setOnDismissListener(this);
                    datePicker.show();
                    break;
                case R.id.menu_confirm:
                    // The returned flag (false when nothing changed) is not used here.
                    doRecordChanges();
                    break;
                default:
                    break;
            }
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the static receiver only when it is this instance, so a receiver registered
        // meanwhile by another screen stays in place.
        if( DEMessagingService.currentReceiver == this){
            DEMessagingService.currentReceiver = null;
        }
    }

    /**
     * onPrepareOptionsMenu
     * Volta o menu adequado (padrão ou com aprovação)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = true;
        try
        {
            // The menu is rebuilt on every preparation: the confirm menu when the adapter's diary
            // is filled by the responsible, otherwise the default menu; the null checks cover the
            // time before any diary is set on the adapter.
            menu.clear();

            MenuInflater inflater = getMenuInflater();
            if( diaryAdapter != null && diaryAdapter.getDiary() != null && diaryAdapter.getDiary().isFilledByResponsible() ) {
                inflater.inflate(R.menu.menu_diary_confirm, menu);
            }
            else {
                inflater.inflate(R.menu.menu_diary_default, menu);
            }
            this.menu = menu;
            // The date item is a new object after inflation, so its title is set again.
            setDateTitle();
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
            // Returning false keeps the menu from being shown after a failure.
            ret = false;
        }
        return(ret);
    }

    /**
     * onSavedInstanceState
     *
     * Grava o json com os dados da tabela para carregar caso a activity seja recriada
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try
        {
            super.onSaveInstanceState(outState);
            // State is written before isActive is cleared; from here until doInitFragments runs
            // again, onServiceFinish holds results back.
            doPostSavedInstance(outState);
            isActive=false;
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onClick(View v) {
        try
        {
            // The full student list goes to the picker as JSON, and the reply is handled in
            // onActivityResult under REQUEST_STUDENT_LIST.
            if( v.getId() == this.studentSelection.getButtonName().getId() ) {
                Intent intent = new Intent(this, DEStudentSelectionListView.class);
                intent.putExtra("student.list", this.studentList.save().toString());
                startActivityForResult(intent, REQUEST_STUDENT_LIST);
            }
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onClick", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try
        {
            // This can run before onResume, so it marks the activity active and makes sure the
            // loader and adapter exist before they are used below.
            doInitFragments();
            if( requestCode == REQUEST_STUDENT_LIST &&
                resultCode == RESULT_OK ) {
                // The picked id is kept even if no student in the current list matches it.
                idStudent = data.getExtras().getLong("student.id");

                DEStudent student = this.studentList.findByID(idStudent);
                if( student != null ) {
                    DEImage image = student.getImage();
                    // Only an image with a positive media id is read from storage before the
                    // header shows it.
                    if( image != null && image.getIdMedia() > 0 ) {
                        image.loadFromSD(120);
                    }
                    // Switches to the picked student's diary from the already loaded list; no
                    // service call is made.
                    this.diaryAdapter.setDiary(student.getDiary());
                    this.studentSelection.setStudent(student);
                    this.diaryAdapter.notifyDataSetChanged();
                }
            }
        }
        catch(Exception ex) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onActivityResult", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    //---- onDateSet -----------------------------------------------------------------------------
    /**
     * Chamado com a data selecionada pelo DatePickerDialog
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try
        {
            // The date is read from the picker view rather than from the year, month and day
            // arguments, and is only applied in onDismiss.
            newDate = new DEDate(view);
        }
        catch( Exception ex ) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onDateSet", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if( dialog instanceof DatePickerDialog ) {
            try
            {
                // The dialog is dismissed both after a pick and on cancel; comparing string forms
                // reloads only when newDate differs, e.g. cancelling after an earlier applied pick
                // leaves newDate equal to diaryDate, so nothing happens.
                if( !this.diaryDate.toString().equals(newDate.toString()) ) {
                    // diaryDate now refers to the same object as newDate until the next pick
                    // replaces newDate.
                    this.diaryDate = newDate;
                    setDateTitle();
                    // The loader gets the new date before it runs.
                    diaryLoader.setDate(this.diaryDate);
                    diaryLoader.doExecute();
                }
            }
            catch( Exception ex ) {
                DEBug error = new DEBug(getClass().getSimpleName(), "onDateSet", ex);
                error.doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, ex);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //---- ServiceCaller ---------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try
        {
            // Shows the non-cancelable progress dialog with load text for a diary load and save
            // text for a recording; other callers show nothing.
            if( caller instanceof DEDiaryLoader ) {
                diaryLoader = (DEDiaryLoader) caller;
                progressDialog.setMessage(getString(R.string.msg_diary_loading));
                progressDialog.show();
            }
            else if( caller instanceof DEDiaryRecorder ) {
                progressDialog.setMessage(getString(R.string.msg_diary_saving));
                progressDialog.show();
            }
        }
        catch( Exception ex ) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onServiceStart", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try
        {
            if( caller instanceof DEDiaryLoader ) {
                diaryLoader = (DEDiaryLoader) caller;
            }
            // A cancelled call always closes the progress dialog and shows a timeout dialog: the
            // first button reruns only a diary load, so a cancelled save is not retried, and the
            // second button closes the screen.
            progressDialog.dismiss();
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (caller instanceof DEDiaryLoader) {
                                    caller.doExecute();
                                }
                            }
                            catch (Exception ex) {
                                DEBug error = new DEBug(getClass().getSimpleName(), "onServiceCancel", ex);
                                error.doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DEDiaryViewList.this, ex);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DEDiaryViewList.this.finish();
                        }
                    });
        }
        catch( Exception ex ) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onServiceCancel", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try
        {
            if(isActive) {
                // An image download result saves the thumbnail of the current student's picture
                // and refreshes the header.
                if (caller instanceof DEServiceCallerURLImageGet) {
                    DEStudent student = studentList.findByID(idStudent);
                    student.getImage().saveImageThumbnail();

                    studentSelection.setStudent(student);

                } else if (caller instanceof DEDiaryLoader) {
                    diaryLoader = (DEDiaryLoader) caller;
                    progressDialog.dismiss();
                    // A failed load shows the mapped error message; closing it leaves the screen
                    // through onBackPressed.
                    if (!diaryLoader.getServiceResponse().isResponseOk()) {
                        DEWindowHelper
                                .showDialogAlert(this,
                                        diaryLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                DEDiaryViewList.this.onBackPressed();
                                            }
                                        });
                    }
                    else {
                        // Takes the loader's list; if the current id is not found (e.g. the
                        // INVALID_STUDENT_ID start value, unless a student has that id) the first
                        // student becomes current, and an empty list makes get(0) throw into the
                        // catch below.
                        this.studentList = diaryLoader.getStudentList();
                        if (this.studentList.findByID(idStudent) == null) {
                            idStudent = this.studentList.getList().get(0).getIdStudent();
                        }

                        if (!diaryLoader.getServiceResponse().isResponseOk()) {
                            DEWindowHelper.showDialogAlert(this,
                                    diaryLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else {
                            // Looked up in the new list so the header and adapter show the data
                            // just loaded.
                            DEStudent student = this.studentList.findByID(idStudent);//If Importante para atualizar os dados
                            if (student != null) {
                                //--- set student to controls -------------------------
                                this.studentSelection.setStudent(student);

                                //--- sync diary with adapter -------------------------
                                this.diaryAdapter.setDiary(student.getDiary());
                                this.diaryAdapter.notifyDataSetChanged();
                                // Makes onPrepareOptionsMenu run again so the confirm or default
                                // menu matches the new diary.
                                invalidateOptionsMenu();
                            }
                        }
                    }
                }
                else if (caller instanceof DEDiaryRecorder) {
                    // A failed save shows the error and closing it finishes the screen; a
                    // successful save only shows a toast and the diary is not reloaded.
                    progressDialog.dismiss();
                    DEDiaryRecorder recorder = (DEDiaryRecorder) caller;
                    if (!recorder.getServiceResponse().isResponseOk()) {
                        DEWindowHelper.showDialogAlert(this,
                                recorder.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    } else {
                        Toast.makeText(this, getString(R.string.msg_diary_saved), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (caller instanceof DEDiaryLoader) {
                isReloadPending = true;
            }

        }
        catch( Exception ex ) {
            DEBug error = new DEBug(getClass().getSimpleName(), "onServiceFinish", ex);
            error.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    //----------------------------------------------------------------------------------------------
    //---- Internals -------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    /**
     * setDateTitle
     * Formata a data com o formato local do calendario e coloca no título do menu
     */
    private void setDateTitle() throws Exception {
        // Does nothing before a menu exists or when the menu has no date item; the title uses the
        // default locale's date format.
        if( this.menu != null ) {
            MenuItem opcao = this.menu.findItem(R.id.menu_change_date);
            if( opcao != null ) {
                opcao.setTitle(DateFormat.getDateInstance().format(this.diaryDate.toCalendar().getTime()));
            }
        }
    }

    private void doInitFragments() throws Exception {
        // Called from onCreate, onResume and onActivityResult: each call marks the activity
        // active, while the loader and adapter are created only on the first.
        isActive = true;

        //--- callers -------------------------------------------------
        if (this.diaryLoader == null) {
            this.diaryLoader = new DEDiaryLoader(this);
        }

        //--- adapter --------------------------------------------------------
        if (diaryAdapter == null)
            diaryAdapter = new DEDiaryActivitiesAdapter(this);
    }

    /**
     * doInitControls
     * Inicializa os objetos
     */
    private void doInitControls() throws Exception {
        //--- recorder ----------------------------------------------------------
        this.recorder = new DEDiaryRecorder(this);

        //--- progress dialog ---------------------------------------------------
        this.progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user; only the service callbacks and
        // doPostSavedInstance close it.
        this.progressDialog.setCancelable(false);

        //--- settings -------------------------------------------------------
        this.idStudent = INVALID_STUDENT_ID;
        // Reset here, before doLoadSavedInstance may replace it with the saved date.
        this.diaryDate = new DEDate();

        //--- controls ----------------------------------------------------------
        this.studentSelection = (DEStudentSelectionComponent) findViewById(R.id.studentSelection);
        this.studentSelection.getButtonName().setOnClickListener(this);
        this.expandableListGroups = (ExpandableListView) findViewById(R.id.diaryItems);

        //--- register the adapter ----------------------------------------------
        this.expandableListGroups.setAdapter(diaryAdapter);
        // Returning true consumes group clicks, so tapping a group header does not collapse or
        // expand it.
        this.expandableListGroups.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return (true);
            }
        });
    }

    /**
     * doPostSavedInstance
     *
     * Grava o json com os dados para recriar a activity (se necessário)
     */
    private void doPostSavedInstance(Bundle outState ) throws Exception {
        // These keys must match the ones read in doLoadSavedInstance.
        outState.putLong("id.student", this.idStudent);
        outState.putString("current.date", this.diaryDate.toString());

        JSONArray jsonData = this.studentList.saveDiary();
        if( jsonData != null ) {
            outState.putString("diary.data", jsonData.toString());
        }
        else {
            // The key is written in both branches, so doLoadSavedInstance always finds it.
            outState.putString("diary.data", "");
        }
        // Hides any progress dialog as state is saved.
        progressDialog.dismiss();
    }

    /**
     * doLoadSavedInstance
     *
     * Caso recriada, processa o json para recarregar os dados na tela
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        //--- restores the current activity status ------------------------------
        isResetImage = (savedInstanceState == null);
        // A fresh start loads from the service; a recreation rebuilds the screen from the saved
        // JSON, and loads again only when the saved list lacks the student.
        if( savedInstanceState == null ) {
            //new activity
            this.diaryLoader.setDate( this.diaryDate );
            // A fresh start loads the diary for the default DEDate set in doInitControls.
            this.diaryLoader.doExecute();
        }
        else {
            //restores from saved instance
            this.idStudent = savedInstanceState.getLong("id.student");
            // The saved date goes to the loader before any reload below can run.
            this.diaryDate = new DEDate(savedInstanceState.getString("current.date"));
            this.diaryLoader.setDate( this.diaryDate );
            JSONArray diaryData = new JSONArray(savedInstanceState.getString("diary.data"));

            // Rebuilds the student list from the saved diary JSON without a service call.
            this.studentList.loadDiary(diaryData);

            setDateTitle();

            // When the restored id is not in the restored list, the diary is loaded again.
            DEStudent student = this.studentList.findByID(this.idStudent);
            if( student != null ) {
                this.diaryAdapter.setDiary(student.getDiary());
                this.studentSelection.setStudent(student);
                this.diaryAdapter.notifyDataSetChanged();
            }
            else {
                // When the restored id is not in the restored list, the loader fetches data, and
                // onServiceFinish then picks a student.
                this.diaryLoader.doExecute();
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //---- DoRecordChanges -----------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    private boolean doRecordChanges() {
        boolean ret = true;
        // A save already running makes this return true without starting another.
        if( this.recorder.isExecuting() ) {
            return(ret);
        }

        //--- get changed activities ----------------------------------------------
        ArrayList<DEDiaryActivity> changedActivities = this.diaryAdapter.getDiary().getChangedActivities();
        // Only activities the diary reports as changed are sent, with the current student and
        // date; with none, nothing is sent and false is returned.
        if( changedActivities.size() > 0 ) {
            this.recorder.setParameters(idStudent, diaryDate, changedActivities);
            this.recorder.doExecute();
        }
        else {
            ret = false;
        }

        return(ret);
    }

}
