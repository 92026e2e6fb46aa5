package com.zalrato.parents.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DENotificationContactLoader;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DENotificationContact;

import java.util.ArrayList;

/**
 * Message channels of the responsible, each with its unread count. Tapping one opens the
 * conversation in DENotificationMessageListView. "openChannelByName" or a push's "idChannel" open
 * that channel as soon as the list arrives.
 */
public class DENotificationContactListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback,
        AdapterView.OnItemClickListener, DEPushCallback {

    private boolean isStudentLogin = false;
    private boolean enableSend = false;
    private boolean enableSendAudio = false;
    private boolean enableSendStudent = false;
    private String openChannelByName = "";
    private int openChannelById = 0;

    private final ArrayList<DENotificationContact> contacts = new ArrayList<>();
    private DENotificationContactLoader contactLoader;

    private final BaseAdapter contactAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Context context = parent.getContext();
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.row_notification_contact, parent, false);
            }

            DENotificationContact contact = contacts.get(position);

            ((TextView) view.findViewById(R.id.textViewName)).setText(contact.getListMainTitle());

            TextView subTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
            subTitle.setText(contact.getListSubTitle(!isStudentLogin));
            subTitle.setVisibility(subTitle.getText().length() > 0 ? View.VISIBLE : View.GONE);

            TextView unread = (TextView) view.findViewById(R.id.textViewUnread);
            Integer unreadCount = contact.getUnreadNotifications();
            if (unreadCount != null && unreadCount > 0) {
                unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
                unread.setVisibility(View.VISIBLE);
            }
            else {
                unread.setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewContact);
            DEImage image = contact.getImage();
            if (image != null) {
                if (image.hasBitmap()) {
                    imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
                }
                if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !contact.getThumbnailURL().isEmpty() && !image.existsImage()) {
                    image.setServiceStatus(DEServiceStatus.EXCECUTING);
                    new DEServiceCallerURLImageGet(DENotificationContactListView.this, image, contact.getThumbnailURL()).doExecute();
                }
            }

            return view;
        }
    };

    @Override
    public void onPushNotification(RemoteMessage message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLoadContacts();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_notification_contact_list);

            doReadExtras();

            contactLoader = new DENotificationContactLoader(this);

            doInitControls();

            if (savedInstanceState != null) {
                openChannelByName = "";
                openChannelById = 0;
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            DEMessagingService.currentReceiver = this;
            // Also reloads on return from a conversation, whose messages are now read.
            doLoadContacts();
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEMessagingService.currentReceiver == this) {
            DEMessagingService.currentReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            doOpenContact(contacts.get(position));
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onItemClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        if (caller instanceof DENotificationContactLoader && contacts.isEmpty()) {
            setBusy(true);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            if (!(caller instanceof DENotificationContactLoader)) {
                contactAdapter.notifyDataSetChanged();
                return;
            }

            setBusy(false);
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doLoadContacts();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if (caller instanceof DEServiceCallerURLImageGet) {
                DEImage image = ((DEServiceCallerURLImageGet) caller).getImage();
                if (image != null && image.hasBitmap()) {
                    image.saveImage();
                }
                contactAdapter.notifyDataSetChanged();
                return;
            }

            if (caller instanceof DENotificationContactLoader) {
                setBusy(false);

                if (!contactLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            contactLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    return;
                }

                contacts.clear();
                for (DENotificationContact contact : contactLoader.getContacts()) {
                    // A student login sees only the channels open to students.
                    if (!isStudentLogin || contact.isStudentLogin()) {
                        contact.setEnableSendAudio(enableSendAudio && contact.isEnableSendAudio());
                        contacts.add(contact);
                    }
                }
                contactAdapter.notifyDataSetChanged();
                findViewById(R.id.textContactEmpty).setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);

                doOpenRequestedChannel();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doReadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isStudentLogin = extras.getBoolean("isStudentLogin");
            enableSend = extras.getBoolean("enable.send");
            enableSendAudio = extras.getBoolean("enable.send.audio");
            enableSendStudent = extras.getBoolean("notification.send.student");
            String byName = extras.getString("openChannelByName");
            openChannelByName = byName == null ? "" : byName;
            openChannelById = extras.getInt("idChannel", 0);
        }
    }

    private void doInitControls() throws Exception {
        ListView listContacts = (ListView) findViewById(R.id.contactList);
        listContacts.setAdapter(contactAdapter);
        listContacts.setOnItemClickListener(this);

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.vb_notification_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (insets.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);

            return windowInsets;
        });
    }

    private void doLoadContacts() {
        if (!contactLoader.isExecuting()) {
            contactLoader.doExecute();
        }
    }

    /**
     * Runs once: a channel named by "openChannelByName" replaces this list, a channel from a push
     * opens on top of it.
     */
    private void doOpenRequestedChannel() throws Exception {
        if (!openChannelByName.isEmpty()) {
            String name = openChannelByName;
            openChannelByName = "";
            for (DENotificationContact contact : contacts) {
                if (name.equalsIgnoreCase(contact.getName()) || name.equalsIgnoreCase(contact.getListMainTitle())) {
                    doOpenContact(contact);
                    finish();
                    return;
                }
            }
        }

        if (openChannelById > 0) {
            int idChannel = openChannelById;
            openChannelById = 0;
            for (DENotificationContact contact : contacts) {
                if (contact.getIdNotificationChannel() == idChannel) {
                    doOpenContact(contact);
                    return;
                }
            }
        }
    }

    private void doOpenContact(DENotificationContact contact) throws Exception {
        boolean canSend = enableSend && contact.isSendEnabled() && (enableSendStudent || !contact.isStudentChannel());

        Intent intent = new Intent(this, DENotificationMessageListView.class);
        intent.putExtra(DENotificationMessageListView.TAG_CONTACT, contact.save().toString());
        intent.putExtra(DENotificationMessageListView.TAG_ENABLE_SEND, canSend);
        intent.putExtra(DENotificationMessageListView.TAG_ENABLE_SEND_AUDIO, canSend && contact.isEnableSendAudio());
        intent.putExtra(DENotificationMessageListView.TAG_STUDENT_LOGIN, isStudentLogin);
        startActivity(intent);
    }

    private void setBusy(boolean isBusy) {
        findViewById(R.id.progressbar).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }
}
