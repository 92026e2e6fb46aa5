/*
 * Backs a chat-style list of notification messages: each row is a sent or received text or media
 * bubble, or a loading placeholder. The row kind comes from the message direction and MIME type.
 * getView inflates or reuses a row, fills in sender, time, content and an optional quoted answered
 * message, and starts image downloads whose results come back through setNotificationImageStatus.
 * Dragging a bubble sideways past a threshold selects it as the message to reply to. The hosting
 * context is cast to DENotificationMessageListView for taps, replies and jumps. The message
 * collection is keyed by message id, and placeholder rows use the reserved ids Long.MIN_VALUE and
 * Long.MAX_VALUE.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DENotification;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;
import com.zalrato.parents.models.DENotificationMessageContacts;
import com.zalrato.parents.models.DENotificationMessages;
import com.zalrato.parents.views.DENotificationMessageListView;

/**
 * Holds the message collection, the contact directory used to name senders, and drag state shared
 * by every row the adapter binds.
 */
public class DENotificationMessageListAdapter extends BaseAdapter {

    /**
     * Both collections start empty until setNotificationMessages or updateNotification fills them.
     * The context is later cast to Activity for image requests and to
     * DENotificationMessageListView when the quoted answer is clicked, so it has to be both.
     */
    public DENotificationMessageListAdapter(Context context) {

        this.notificationMessages = new DENotificationMessages();
        this.context = context;
        this.notificationContacts = new DENotificationMessageContacts(context);
    }

    /**
     * Id of a message whose row should flash once when it is next bound; null means no row
     * flashes.
     */
    public Long getMessageAnsweredIdToGo() {
        return messageAnsweredIdToGo;
    }

    /**
     * getView clears this value after it plays the flash, so setting it triggers the highlight
     * only once.
     */
    public void setMessageAnsweredIdToGo(Long messageAnsweredIdToGo) {
        this.messageAnsweredIdToGo = messageAnsweredIdToGo;
    }

    /**
     * These values index the row layouts, so they must stay 0 to 4 to match getViewTypeCount; the
     * list reuses a recycled row only within the same index.
     */
    private final int VIEW_TYPE_OUTBOX_TEXT = 0;
    private final int VIEW_TYPE_OUTBOX_IMAGE = 1;
    private final int VIEW_TYPE_INBOX_TEXT = 2;
    private final int VIEW_TYPE_INBOX_IMAGE = 3;
    private final int VIEW_TYPE_PROGRESS = 4;
    /**
     * Shared by every row. A drag sets it once the bubble moves more than 50 px, and release or
     * cancel resets it. While it is true, row clicks are ignored and bind does not re-capture
     * start margins.
     */
    private boolean isMovingNotificationMessage = false;
    /**
     * Resting margins of the sent-message bubble, taken from its layout params at bind time and
     * restored after each gesture; shared by all rows, not stored per row.
     */
    int startLeftMargin = 0;
    int startRightMargin = 0;
    /**
     * Consumed by getView; see the accessors above.
     */
    private Long messageAnsweredIdToGo = null;

    @Override
    public int getCount() {

        // Includes any loading placeholder, because placeholders are stored in the same collection
        // as real messages.
        return notificationMessages.getMessageList().size();
    }

    @Override
    public Object getItem(int position) {

        // A position past the end gives null. getItemViewType then reports -1, and getView returns
        // null for that type.
        if (position >= getCount())
            return null;

        // Positions index the collection in its stored order, not by message id.
        return notificationMessages.getMessageList().valueAt(position);
    }

    @Override
    public long getItemId(int position) {

        // An empty list reports id 0 rather than reading the collection.
        if (getCount() == 0)
            return 0;

        DENotificationMessage notificationMessage = notificationMessages.getMessageList().valueAt(position);

        // The message id doubles as the row id, which is what hasStableIds below relies on.
        return notificationMessage.getIdMessage();
    }

    @Override
    public boolean hasStableIds() {

        // Ids are message ids or the two reserved placeholder ids, so a row keeps its id when
        // other rows are added or removed.
        return true;
    }

    @Override
    public int getViewTypeCount() {

        // Must equal the number of VIEW_TYPE constants.
        return 5;
    }


    @Override
    public int getItemViewType(int position) {

        // Type is chosen first by the reserved placeholder ids, then by direction, then by whether
        // the content is typed text.
        DENotificationMessage notificationMessage = (DENotificationMessage) getItem(position);

        if (notificationMessage == null)
            return -1;

        // Long.MIN_VALUE and Long.MAX_VALUE are the ids addPreviousLoading and addNextLoading give
        // their placeholders.
        if (notificationMessage.getIdMessage().equals(Long.MIN_VALUE) || notificationMessage.getIdMessage().equals(Long.MAX_VALUE))
            return VIEW_TYPE_PROGRESS;
        else {

            // A text/plain message with a file name is an attached file, not typed text.
            boolean isText = notificationMessage.getMimeType().equals("text/plain") && TextUtils.isEmpty(notificationMessage.getOriginalFileName());

            // Any other MIME type, or text/plain with a file name, uses the image layout, which
            // also hosts the audio player and the attachment icon.
            if (notificationMessage.isFromMe()) {

                if (isText)
                    return VIEW_TYPE_OUTBOX_TEXT;
                else
                    return VIEW_TYPE_OUTBOX_IMAGE;
            } else {

                if (isText)
                    return VIEW_TYPE_INBOX_TEXT;
                else
                    return VIEW_TYPE_INBOX_IMAGE;
            }
        }
    }

    /**
     * Shows a contact's avatar and, the first time it is seen with a thumbnail URL, starts
     * downloading it. Returns quietly when the view, contact or image is missing.
     */
    private void contactToImageView(final DENotificationContact contact, ImageView imageViewOutput) {

        if (imageViewOutput == null || contact == null)
            return;

        final DEImage image = contact.getImage();

        if (image == null)
            return;

        // A bitmap already held is drawn rounded before the status check, so the avatar shows at
        // once.
        if (image.hasBitmap())
            imageViewOutput.setImageBitmap(image.getRoundedShapeBitmapImage());

        // Setting EXCECUTING before the request starts means later binds of the same contact no
        // longer see UNKNOWN and do not start a second download.
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !contact.getThumbnailURL().isEmpty()) {
            image.setServiceStatus(DEServiceStatus.EXCECUTING);

            // The image view's own context is cast to Activity for the request, and the contact is
            // passed as the request tag.
            DEServiceCallerURLImageGet APIImageGet = new DEServiceCallerURLImageGet((Activity) imageViewOutput.getContext(), image, contact.getThumbnailURL());
            APIImageGet.setTag(contact);
            APIImageGet.doExecute();
        }
    }

    /**
     * Builds or reuses a row, then binds it. Binding runs in this order: header, body by type,
     * sender, quoted answer, click and drag listeners, then the one-time highlight.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final View rowView;
        int viewType;

        // A new row is inflated from the layout that matches its view type.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_OUTBOX_TEXT:
                    rowView = inflater.inflate(R.layout.row_notification_message_outbox_text, parent, false);
                    break;
                case VIEW_TYPE_OUTBOX_IMAGE:
                    rowView = inflater.inflate(R.layout.row_notification_message_outbox_image, parent, false);
                    break;
                case VIEW_TYPE_INBOX_TEXT:
                    rowView = inflater.inflate(R.layout.row_notification_message_inbox_text, parent, false);
                    break;
                case VIEW_TYPE_INBOX_IMAGE:
                    rowView = inflater.inflate(R.layout.row_notification_message_inbox_image, parent, false);
                    break;
                case VIEW_TYPE_PROGRESS:
                    rowView = inflater.inflate(R.layout.row_notification_progress, parent, false);
                    break;
                // Type -1, for a position past the end, inflates nothing and returns null.
                default:
                    return null;
            }
        } else {

            // The recycled row still points at the message it last showed. Clearing that message's
            // view reference stops it from later updating a row that now belongs to another
            // message.
            if (convertView.getTag() instanceof DENotificationMessage) {

                DENotificationMessage notificationMessage = (DENotificationMessage) convertView.getTag();

                if (notificationMessage != null)
                    notificationMessage.setView(null);
            }

            rowView = convertView;
        }

        // Placeholder rows show only their inflated progress layout, with no binding or listeners.
        if (getItemViewType(position) != VIEW_TYPE_PROGRESS) {

            final DENotificationMessage message = (DENotificationMessage) getItem(position);

            // The tag and the message's view reference link row and message both ways, and the
            // recycling branch above depends on that link.
            rowView.setTag(message);
            message.setView(rowView);

            if (message != null) {
                TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
                ImageView imageViewContact = (ImageView) rowView.findViewById(R.id.imageViewContact);
                TextView textViewWhen = (TextView) rowView.findViewById(R.id.textViewWhen);
                // Date and full time are joined by one space.
                String strWhen = message.getDate().getDateFormat() + " " + message.getTime().getStringFormatFull();
                textViewWhen.setText(strWhen);
                TextView textViewOriginalFileName = (TextView) rowView.findViewById(R.id.textOriginalFileName);
                // Only some layouts contain a file name label, so every use of it is null-checked.
                if (textViewOriginalFileName != null)
                    textViewOriginalFileName.setText(message.getOriginalFileName());

                // Text rows show the message body with web addresses turned into clickable links.
                if (getItemViewType(position) == VIEW_TYPE_OUTBOX_TEXT || getItemViewType(position) == VIEW_TYPE_INBOX_TEXT) {

                    TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
                    textViewMessage.setText(message.getMessage());
                    Linkify.addLinks(textViewMessage, Linkify.WEB_URLS);
                } else if (getItemViewType(position) == VIEW_TYPE_OUTBOX_IMAGE || getItemViewType(position) == VIEW_TYPE_INBOX_IMAGE) {

                    ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
                    ImageView imageViewMessage = (ImageView) rowView.findViewById(R.id.imageViewMessage);

                    DEAudioPlayer audioPlayer = (DEAudioPlayer) rowView.findViewById(R.id.audioPlayer);
                    // The audio player is hidden first because a recycled row may have shown audio
                    // before; only the audio branch shows it again.
                    audioPlayer.setVisibility(View.GONE);

                    String mimeType = message.getMimeType();

                    // JPEG, MP4 and PDF all use the image preview path, and of these only a PDF
                    // also shows its file name.
                    if (mimeType.equals("image/jpeg") || mimeType.equals("video/mp4") || mimeType.equals("application/pdf")) {

                        if (textViewOriginalFileName != null) {
                            if (mimeType.equals("application/pdf"))
                                textViewOriginalFileName.setVisibility(View.VISIBLE);
                            else
                                textViewOriginalFileName.setVisibility(View.GONE);
                        }

                        DEImage image = message.getImage();
                        if (image != null) {
                            // A bitmap is drawn only when no download is still running for it;
                            // otherwise the spinner shows instead.
                            if (image.hasBitmap() && image.getServiceStatus() != DEServiceStatus.EXCECUTING) {

                                progressBar.setVisibility(View.GONE);
                                imageViewMessage.setVisibility(View.VISIBLE);
                                Bitmap bitmapImage = message.getImage().getBitmapImage();
                                imageViewMessage.setImageBitmap(bitmapImage);
                            } else {

                                progressBar.setVisibility(View.VISIBLE);
                                imageViewMessage.setVisibility(View.GONE);

                                // Sources are tried in order: the full media file for image types,
                                // then a thumbnail, then for a PDF a static attachment icon. For
                                // example, an MP4 with a thumbnail URL fetches the thumbnail with
                                // isThumbnail true. If the status is no longer UNKNOWN and the
                                // message is not a PDF, nothing starts and the spinner stays.
                                if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !message.getMediaURL().isEmpty() && mimeType.contains("image")) {

                                    // The message is the request tag, and the adapter's context is
                                    // cast to Activity.
                                    DEServiceCallerURLImageGet APIImageGet = new DEServiceCallerURLImageGet((Activity) context, image, message.getMediaURL());
                                    image.setIsThumbnail(false);
                                    APIImageGet.setTag(message);
                                    APIImageGet.doExecute();
                                } else if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !message.getThumbnailURL().isEmpty()) {

                                    DEServiceCallerURLImageGet APIImageGet = new DEServiceCallerURLImageGet((Activity) context, image, message.getThumbnailURL());
                                    image.setIsThumbnail(true);
                                    APIImageGet.setTag(message);
                                    APIImageGet.doExecute();
                                } else if (mimeType.equals("application/pdf")) {

                                    // A PDF with nothing to download shows the generic attachment
                                    // icon in place of a preview.
                                    imageViewMessage.setImageResource(R.drawable.ic_attachment);

                                    imageViewMessage.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {

                        // Any MIME type outside the preview set is either audio, shown in the
                        // player with no preview or file name, or a generic file, shown as an
                        // attachment icon with its file name.
                        if (mimeType.contains("audio")) {

                            progressBar.setVisibility(View.GONE);
                            imageViewMessage.setVisibility(View.GONE);

                            audioPlayer.setVisibility(View.VISIBLE);
                            if (textViewOriginalFileName != null) {
                                textViewOriginalFileName.setVisibility(View.GONE);
                            }
                        } else {

                            progressBar.setVisibility(View.GONE);
                            imageViewMessage.setVisibility(View.VISIBLE);
                            if (textViewOriginalFileName != null)
                                textViewOriginalFileName.setVisibility(View.VISIBLE);
                            imageViewMessage.setImageResource(R.drawable.ic_attachment);
                        }
                    }
                }

                // Sent rows always show the user's own contact. Received rows look up the sender
                // by id and responsible flag, and are named only when that lookup finds a contact.
                if (getItemViewType(position) == VIEW_TYPE_OUTBOX_TEXT || getItemViewType(position) == VIEW_TYPE_OUTBOX_IMAGE) {
                    textViewName.setText(notificationContacts.getMyContact().getName());
                    contactToImageView(notificationContacts.getMyContact(), imageViewContact);
                } else {
                    DENotificationContact destinationContact = notificationContacts.getDestinationContact(message.getFromID(), message.isFromResponsible());

                    if (destinationContact != null) {
                        // The name is built as the contact name, then the separator string from
                        // resources, then the role.
                        String strName = String.format("%s%s%s", destinationContact.getName(), context.getString(R.string.parent_name_separator), destinationContact.getRole());
                        textViewName.setText(strName);
                        ImageView imageViewNew = (ImageView) rowView.findViewById(R.id.imageViewNew);
                        // The new-message marker shows only for unread received messages, in
                        // layouts that contain it.
                        if (imageViewNew != null)
                            imageViewNew.setVisibility((!message.isRead()) ? View.VISIBLE : View.GONE);

                        contactToImageView(destinationContact, imageViewContact);
                    }
                }


                // The quoted block shows only when the answered id is positive; null or zero hides
                // it in the else branch below.
                if (message.getIdNotificationMessageAnswered() != null && message.getIdNotificationMessageAnswered() > 0) {

                    RelativeLayout layoutMessageAnswer;
                    layoutMessageAnswer = (RelativeLayout) rowView.findViewById(R.id.layoutMessage_answer);

                    if (message.getFromIDAnswered() != null) {

                        // The quoted sender's name goes into the quote's first "when" label, which
                        // is hidden when the quoted message is no longer active.
                        DENotificationContact destinationContact = notificationContacts.getDestinationContact(message.getFromIDAnswered(), message.isFromResponsibleAnswered());

                        TextView textViewWhenAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewWhen_answer);

                        if (destinationContact != null)
                            textViewWhenAnswer.setText(destinationContact.getName());

                        if (!message.isNotificationMessageAnsweredActive()) {
                            textViewWhenAnswer.setVisibility(View.GONE);
                        } else textViewWhenAnswer.setVisibility(View.VISIBLE);
                    }

                    if (message.getDateAnswered() != null && message.getTimeAnswered() != null) {

                        TextView textViewWhen2Answer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewWhen2_answer);
                        // The quoted timestamp joins date and time with " às ", unlike the plain
                        // space in the row's own time line.
                        String strWhen2 = message.getDateAnswered().getDateFormat() + " às " + message.getTimeAnswered().getStringFormatFull();
                        textViewWhen2Answer.setText(strWhen2);

                        if (!message.isNotificationMessageAnsweredActive()) {
                            textViewWhen2Answer.setVisibility(View.GONE);
                        } else textViewWhen2Answer.setVisibility(View.VISIBLE);
                    }

                    // An answered text/plain message with a file name is a document, as a PDF is.
                    boolean isFileAnswered = message.getMimeTypeAnswered().equals("application/pdf")
                            || (message.getMimeTypeAnswered().equals("text/plain") && !TextUtils.isEmpty(message.getSchoolFileNameAnswered()));
                    // The quote is rendered as typed text, as a media or file preview, or as
                    // audio. It counts as text only when it is text/plain with no school file
                    // name.
                    if (message.getMimeTypeAnswered().equals("text/plain") && !isFileAnswered) {

                        TextView textViewMessageAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer);
                        TextView textViewMessageDeletedAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer_deleted);

                        // An inactive quoted message shows the deleted label in place of its text.
                        if (message.isNotificationMessageAnsweredActive()) {

                            textViewMessageAnswer.setText(message.getContentsAnswered());
                            textViewMessageAnswer.setVisibility(View.VISIBLE);
                            textViewMessageDeletedAnswer.setVisibility(View.GONE);
                        } else {
                            textViewMessageAnswer.setVisibility(View.GONE);
                            textViewMessageDeletedAnswer.setVisibility(View.VISIBLE);
                        }

                        ImageView imageViewAnswered = (ImageView) layoutMessageAnswer.findViewById(R.id.imageViewAnswered);
                        // Text quotes never show a thumbnail, so one left on a recycled row is
                        // hidden.
                        imageViewAnswered.setVisibility(View.GONE);
                    } else {

                        // Video, image and document quotes show a fixed label, and video is
                        // checked first. For example, a text/plain quote with a school file name
                        // is labelled as a document.
                        if (message.getMimeTypeAnswered().equals("image/jpeg") || message.getMimeTypeAnswered().equals("video/mp4") || isFileAnswered) {

                            TextView textViewMessageAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer);
                            TextView textViewMessageDeletedAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer_deleted);

                            if (message.getMimeTypeAnswered().equals("video/mp4"))
                                textViewMessageAnswer.setText(R.string.video);
                            else {
                                if (isFileAnswered)
                                    textViewMessageAnswer.setText(R.string.document);
                                else
                                    textViewMessageAnswer.setText(R.string.image);
                            }

                            ImageView imageViewAnswered = (ImageView) layoutMessageAnswer.findViewById(R.id.imageViewAnswered);
                            // The drawable is cleared first so a recycled row does not keep
                            // another message's thumbnail while this one loads.
                            imageViewAnswered.setImageDrawable(null);
                            DEImage image = message.getImageAnswered();

                            if (image != null) {
                                if (image.hasBitmap() && image.getServiceStatus() != DEServiceStatus.EXCECUTING) {

                                    imageViewAnswered.setVisibility(View.VISIBLE);
                                    Bitmap bitmapImage = message.getImageAnswered().getBitmapImage();
                                    imageViewAnswered.setImageBitmap(bitmapImage);
                                } else {

                                    imageViewAnswered.setVisibility(View.GONE);

                                    // Same source order as for the message body: full image, then
                                    // thumbnail, then the attachment icon for documents.
                                    if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !message.getMediaURLAnswered().isEmpty() && message.getMimeTypeAnswered().contains("image")) {

                                        DEServiceCallerURLImageGet APIImageGet = new DEServiceCallerURLImageGet((Activity) context, image, message.getMediaURLAnswered());
                                        image.setIsThumbnail(false);
                                        APIImageGet.setTag(message);
                                        APIImageGet.doExecute();
                                    } else if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !message.getThumbnailURLAnswered().isEmpty()) {

                                        DEServiceCallerURLImageGet APIImageGet = new DEServiceCallerURLImageGet((Activity) context, image, message.getThumbnailURLAnswered());
                                        image.setIsThumbnail(true);
                                        APIImageGet.setTag(message);
                                        APIImageGet.doExecute();
                                    } else if (isFileAnswered) {

                                        imageViewAnswered.setImageResource(R.drawable.ic_attachment);
                                        imageViewAnswered.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // This runs after the image step, so its visibility wins. An active
                            // quote shows the image view even while a download is still running,
                            // and an inactive one hides it even when a bitmap is ready.
                            if (message.isNotificationMessageAnsweredActive()) {

                                textViewMessageAnswer.setVisibility(View.VISIBLE);
                                textViewMessageDeletedAnswer.setVisibility(View.GONE);
                                imageViewAnswered.setVisibility(View.VISIBLE);
                            } else {

                                textViewMessageAnswer.setVisibility(View.GONE);
                                textViewMessageDeletedAnswer.setVisibility(View.VISIBLE);
                                imageViewAnswered.setVisibility(View.GONE);
                            }
                        } else if (message.getMimeTypeAnswered().equals("audio/x-m4a")) {

                            // Audio quotes show a microphone icon decoded from resources; deletion
                            // handling matches the other quote kinds.
                            TextView textViewMessageAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer);
                            TextView textViewMessageDeletedAnswer = (TextView) layoutMessageAnswer.findViewById(R.id.textViewMessage_answer_deleted);

                            ImageView imageViewAnswered = (ImageView) layoutMessageAnswer.findViewById(R.id.imageViewAnswered);
                            imageViewAnswered.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mic_white));
                            imageViewAnswered.setVisibility(View.VISIBLE);

                            if (message.isNotificationMessageAnsweredActive()) {

                                textViewMessageAnswer.setText(R.string.audio);
                                textViewMessageAnswer.setVisibility(View.VISIBLE);
                                textViewMessageDeletedAnswer.setVisibility(View.GONE);
                                imageViewAnswered.setVisibility(View.VISIBLE);
                            } else {

                                textViewMessageAnswer.setVisibility(View.GONE);
                                textViewMessageDeletedAnswer.setVisibility(View.VISIBLE);
                                imageViewAnswered.setVisibility(View.GONE);
                            }
                        }
                    }

                   // Tapping an active quote asks the screen to load messages around the quoted
                   // id. Tapping a deleted quote does nothing.
                   layoutMessageAnswer.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           if (message.isNotificationMessageAnsweredActive()) {

                               DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) context;
                               notificationMessageListView.doLoadMessagesFromId(message.getIdNotificationMessageAnswered());
                           }
                       }
                   });
                    layoutMessageAnswer.setVisibility(View.VISIBLE);
                } else {
                    // Without a quote the block is hidden, so a recycled row never keeps a
                    // previous message's quote.
                    RelativeLayout layoutMessageAnswer = (RelativeLayout) rowView.findViewById(R.id.layoutMessage_answer);
                    layoutMessageAnswer.setVisibility(View.GONE);
                }

                // A plain tap hands the message to the screen, unless a bubble drag is in
                // progress.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isMovingNotificationMessage)
                            return;

                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                        notificationMessageListView.handleTap(message);
                    }
                });

                // Sent layouts use layoutMessage and received layouts use layoutMessage_inbox.
                // findViewById returns null for the one a layout lacks, so each gets a drag
                // listener only if present.
                View viewLayoutMessage = rowView.findViewById(R.id.layoutMessage);

                View viewLayoutMessageInbox = rowView.findViewById(R.id.layoutMessage_inbox);

                ImageView viewImageViewAnswer = (ImageView) rowView.findViewById(R.id.imageViewAnswer);

                Vibrator vibrator = (Vibrator) parent.getContext().getSystemService(Context.VIBRATOR_SERVICE);

                // Dragging a message bubble sideways selects it as the message to answer
                if (viewLayoutMessage != null) {

                    // Margins are captured only when no drag is running, so a rebind during a drag
                    // does not take the displaced position as the resting one.
                    if (!isMovingNotificationMessage) {

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewLayoutMessage.getLayoutParams();

                        startLeftMargin = params.leftMargin;
                        startRightMargin = params.rightMargin;
                    }

                    // Drag-left-to-reply for sent bubbles. prevX and the selection flag belong to
                    // this listener instance, so each bound row tracks its own gesture.
                    viewLayoutMessage.setOnTouchListener(new View.OnTouchListener() {
                        int prevX;
                        boolean isMessageAnswerSelected = false;

                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

                            switch (event.getAction()) {
                                // Returning true on ACTION_DOWN is what delivers the following
                                // MOVE and UP events to this listener. The bubble is also snapped
                                // back to its resting margins here.
                                case MotionEvent.ACTION_DOWN:

                                    prevX = (int) event.getRawX();
                                    isMessageAnswerSelected = false;

                                    params.leftMargin = startLeftMargin;
                                    params.rightMargin = startRightMargin;
                                    v.setLayoutParams(params);

                                    return true;
                                // On release a selected bubble becomes the message to answer. A
                                // release without any drag counts as a tap, because the bubble
                                // consumed the touch that the row click listener would otherwise
                                // get.
                                case MotionEvent.ACTION_UP:

                                    if (isMessageAnswerSelected) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.setMessageAnswered(message);
                                    }

                                    if (!isMovingNotificationMessage) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.handleTap(message);
                                    }

                                    // The bubble snaps back and the reply icon hides whether or
                                    // not a reply was selected.
                                    params.leftMargin = startLeftMargin;
                                    params.rightMargin = startRightMargin;
                                    v.setLayoutParams(params);

                                    viewImageViewAnswer.setVisibility(View.INVISIBLE);

                                    isMovingNotificationMessage = false;

                                    return false;
                                // A cancelled gesture still commits a selection already made but
                                // never counts as a tap.
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_OUTSIDE:

                                    if (isMessageAnswerSelected) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.setMessageAnswered(message);
                                    }

                                    params.leftMargin = startLeftMargin;
                                    params.rightMargin = startRightMargin;
                                    v.setLayoutParams(params);

                                    viewImageViewAnswer.setVisibility(View.INVISIBLE);

                                    isMovingNotificationMessage = false;

                                    return false;
                                // Both margins shift by the finger's horizontal movement since the
                                // last event. The params object is the view's own, so the offset
                                // keeps adding up even on events that do not call setLayoutParams.
                                case MotionEvent.ACTION_MOVE:

                                    params.leftMargin = params.leftMargin + (((int) event.getRawX()) - prevX);
                                    params.rightMargin = params.rightMargin - (((int) event.getRawX()) - prevX);
                                    prevX = (int) event.getRawX();

                                    // Past 200 px the selection holds, but the layout is not
                                    // updated, so the bubble stays where it was last drawn.
                                    if (params.leftMargin < startLeftMargin - 200) {
                                        isMovingNotificationMessage = true;
                                        isMessageAnswerSelected = true;
                                    } else {

                                        // Between 50 and 200 px the bubble follows the finger and
                                        // the reply icon fades in.
                                        if (params.leftMargin < startLeftMargin - 50) {
                                            isMovingNotificationMessage = true;

                                            v.setLayoutParams(params);

                                            viewImageViewAnswer.setVisibility(View.VISIBLE);
                                            // Opacity grows with distance. For example, leftMargin
                                            // 100 px left of the start gives -255 * -100 / 200 =
                                            // 127 with integer division, and 200 px would give
                                            // 255.
                                            int opacity = -255 * (params.leftMargin - startLeftMargin) / 200;
                                            viewImageViewAnswer.setImageAlpha(opacity);

                                            // Crossing 150 px vibrates once for 50 ms; later moves
                                            // past that point don't vibrate again because the
                                            // selection is already set. vibrator.cancel() stops
                                            // any earlier pulse first.
                                            if (params.leftMargin < startLeftMargin - 150) {
                                                if (!isMessageAnswerSelected) {

                                                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
                                                    vibrator.cancel();
                                                    vibrator.vibrate(vibrationEffect);
                                                }

                                                isMessageAnswerSelected = true;
                                            }
                                        }
                                    }

                                    return true;
                            }

                            return false;
                        }
                    });
                }

                // Received bubbles mirror the sent ones: they are dragged right, and their margins
                // rest at 0 instead of captured values.
                if (viewLayoutMessageInbox != null) {

                    viewLayoutMessageInbox.setOnTouchListener(new View.OnTouchListener() {

                        int prevX;
                        int prevY;
                        boolean isMessageAnswerSelected = false;

                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:

                                    prevX = (int) event.getRawX();
                                    isMessageAnswerSelected = false;

                                    // Received bubbles always reset to zero margins, not to
                                    // startLeftMargin.
                                    params.leftMargin = 0;
                                    params.rightMargin = 0;
                                    v.setLayoutParams(params);

                                    return true;
                                case MotionEvent.ACTION_UP:

                                    if (isMessageAnswerSelected) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.setMessageAnswered(message);
                                    }

                                    // As with sent bubbles, a release with no drag is passed on as
                                    // a tap.
                                    if (!isMovingNotificationMessage) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.handleTap(message);
                                    }

                                    viewImageViewAnswer.setVisibility(View.INVISIBLE);
                                    params.leftMargin = 0;
                                    params.rightMargin = 0;
                                    v.setLayoutParams(params);

                                    isMovingNotificationMessage = false;

                                    return false;
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_OUTSIDE:

                                    if (isMessageAnswerSelected) {

                                        DENotificationMessageListView notificationMessageListView = (DENotificationMessageListView) parent.getContext();
                                        notificationMessageListView.setMessageAnswered(message);
                                    }

                                    viewImageViewAnswer.setVisibility(View.INVISIBLE);
                                    params.leftMargin = 0;
                                    params.rightMargin = 0;
                                    v.setLayoutParams(params);

                                    isMovingNotificationMessage = false;

                                    return false;
                                case MotionEvent.ACTION_MOVE:

                                    // Only the horizontal movement changes the margins.
                                    params.leftMargin = params.leftMargin + (((int) event.getRawX()) - prevX);
                                    params.rightMargin = params.rightMargin - (((int) event.getRawX()) - prevX);
                                    prevX = (int) event.getRawX();
                                    prevY = (int) event.getRawY();

                                    // Thresholds mirror the sent case with positive offsets: the
                                    // bubble moves from 50 px, vibrates and selects at 150, and
                                    // freezes at 200.
                                    if (params.leftMargin > 200) {
                                        isMovingNotificationMessage = true;
                                        isMessageAnswerSelected = true;
                                    } else {

                                        if (params.leftMargin > 50) {

                                            isMovingNotificationMessage = true;

                                            v.setLayoutParams(params);

                                            viewImageViewAnswer.setVisibility(View.VISIBLE);
                                            // For example, leftMargin 100 gives 255 * 100 / 200 =
                                            // 127, and 150 gives 191.
                                            int opacity = 255 * (params.leftMargin) / 200;
                                            viewImageViewAnswer.setImageAlpha(opacity);

                                            if (params.leftMargin > 150) {
                                                if (!isMessageAnswerSelected) {

                                                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
                                                    vibrator.cancel();
                                                    vibrator.vibrate(vibrationEffect);
                                                }

                                                isMessageAnswerSelected = true;
                                            }
                                        }
                                    }

                                    return true;
                            }

                            return false;
                        }
                    });
                }

                // When this row is the message to jump to, it flashes from half to full opacity,
                // 650 ms per pass, played twice because of one repeat.
                if (messageAnsweredIdToGo != null && message.getIdMessage().equals(messageAnsweredIdToGo)) {

                    Animation animation = new AlphaAnimation(0.5f, 1.0f);
                    animation.setDuration(650);
                    animation.setRepeatCount(1);
                    animation.setStartTime(150);

                    rowView.startAnimation(animation);
                    // Cleared straight away so rebinding the same row later does not flash it
                    // again.
                    messageAnsweredIdToGo = null;
                }
            }
        }

        return rowView;
    }

    /**
     * Used for inflation, resources, and the Activity and DENotificationMessageListView casts.
     */
    private final Context context;

    /**
     * The directory getView uses to name and picture senders of both the row and any quote.
     */
    public final DENotificationMessageContacts getNotificationContacts() {

        return notificationContacts;
    }

    public final void setNotificationContacts(DENotificationMessageContacts notificationContacts) {
        this.notificationContacts = notificationContacts;
    }

    /**
     * Replaced by setNotificationContacts, grown by updateNotification.
     */
    private DENotificationMessageContacts notificationContacts;

    /**
     * Placeholders are removed from the outgoing collection before the new one replaces it. The
     * list is refreshed once, after the swap.
     */
    public void setNotificationMessages(DENotificationMessages notificationMessages) {
        removeLoading(false);

        this.notificationMessages = notificationMessages;
        notifyDataSetChanged();
    }

    /**
     * Merges a fetched notification's contacts and messages into the existing collections rather
     * than replacing them. Placeholders are dropped first, and the list is refreshed once at the
     * end.
     */
    public void updateNotification(DENotification notification) {
        removeLoading(false);

        notificationContacts.addMyContact(notification.getContacts().getMyContact());
        notificationContacts.addDestinationContacts(notification.getContacts().getDestinationContactProfessionals());
        notificationContacts.addDestinationContacts(notification.getContacts().getDestinationContactResponsibles());
        notificationMessages.addMessageList(notification.getMessages().getMessageList());
        notifyDataSetChanged();
    }

    /**
     * Stored under Long.MIN_VALUE so getItemViewType maps it to a progress row. Because
     * removeLoading drops both placeholders first, at most one placeholder exists after this or
     * addNextLoading.
     */
    public void addPreviousLoading() {
        removeLoading(false);

        DENotificationMessage notificationMessageLoading = new DENotificationMessage(Long.MIN_VALUE);
        notificationMessages.getMessageList().append(notificationMessageLoading.getIdMessage(), notificationMessageLoading);
        notifyDataSetChanged();
    }

    /**
     * Same as addPreviousLoading but keyed by Long.MAX_VALUE.
     */
    public void addNextLoading() {
        removeLoading(false);

        DENotificationMessage notificationMessageLoading = new DENotificationMessage(Long.MAX_VALUE);
        notificationMessages.getMessageList().append(notificationMessageLoading.getIdMessage(), notificationMessageLoading);
        notifyDataSetChanged();
    }

    /**
     * Public form that removes both placeholders and refreshes the list.
     */
    public void removeLoading() {

        removeLoading(true);
    }

    /**
     * Removing by the reserved ids has no effect when no placeholder is present. Callers that
     * refresh the list themselves pass false to avoid a second refresh.
     */
    private void removeLoading(Boolean doNotify) {

        notificationMessages.getMessageList().remove(Long.MIN_VALUE);
        notificationMessages.getMessageList().remove(Long.MAX_VALUE);

        if (doNotify)
            notifyDataSetChanged();
    }

    /**
     * Looks up the message by id, not by position, so the result still reaches the right message
     * after rows move. An unknown id is ignored without a refresh.
     */
    public void setNotificationImageStatus(Long notificationID, DEImage image) {
        DENotificationMessage notificationMessage = notificationMessages.getMessageList().get(notificationID);

        if (notificationMessage != null) {
            notificationMessage.setImage(image);

            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live collection, so a caller's changes show only after the next
     * notifyDataSetChanged.
     */
    public final DENotificationMessages getNotificationMessages() {

        return notificationMessages;
    }

    private DENotificationMessages notificationMessages;
}
