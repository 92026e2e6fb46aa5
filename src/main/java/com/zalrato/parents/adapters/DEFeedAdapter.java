/*
 * Turns a DETimelineHolder's posts into list rows, adding one loading row before or after them by
 * the holder's load status. getItem maps positions around that row, getItemViewType picks one of
 * seven row kinds from the item's class and post type, and getView inflates a layout only when no
 * recycled row is given, then fills it through bindHeader plus one bind method per kind. Click
 * handlers start removals, re-sends, downloads, the album screen and survey sends, then call
 * notifyDataSetChanged so rows rebind from the changed model. Running survey senders stay in a map
 * until a bind finds them finished.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEPostRecorder;
import com.zalrato.parents.controlers.DEPostRemover;
import com.zalrato.parents.controlers.DESurveyAnswerRecorder;
import com.zalrato.parents.models.DELoadingBlock;
import com.zalrato.parents.models.DENewsAttachment;
import com.zalrato.parents.models.DENotFound;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEPostAuthor;
import com.zalrato.parents.models.DEPostOperation;
import com.zalrato.parents.models.DESurveyAnswer;
import com.zalrato.parents.models.DESurveyDocument;
import com.zalrato.parents.models.DESurveyOption;
import com.zalrato.parents.models.DESurveyQuestion;
import com.zalrato.parents.models.DETimelineHolder;
import com.zalrato.parents.views.DEAlbumListView;
import com.zalrato.parents.views.DEAttachmentDownloadAndView;
import com.zalrato.parents.views.DETimelineView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the timeline feed: the holder's posts with their day labels and the empty-result
 * marker, plus one loading row at the top or bottom while the holder is loading.
 */
public class DEFeedAdapter extends BaseAdapter {

    /**
     * Type ids must lie in 0 to getViewTypeCount() minus one for ListView recycling; these seven
     * run from 0 to 6.
     */
    private static final int VIEW_TYPE_DATE = 0;
    private static final int VIEW_TYPE_NOT_FOUND = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_POST = 3;
    private static final int VIEW_TYPE_ALBUM = 4;
    private static final int VIEW_TYPE_SURVEY = 5;
    private static final int VIEW_TYPE_NEWS = 6;

    /**
     * The adapter keeps no copy of the posts, so every count, item and type is read from the
     * holder's current list and load status.
     */
    private final DETimelineHolder timelineHolder;
    /**
     * One shared marker object stands for the loading row; its class alone makes getItemViewType
     * return VIEW_TYPE_LOADING.
     */
    private final DELoadingBlock loadingBlock = new DELoadingBlock();
    /**
     * Answer senders by survey document: the send click puts one in, and bindSurvey removes it
     * once it is no longer executing.
     */
    private final HashMap<DESurveyDocument, DESurveyAnswerRecorder> surveyRecorders = new HashMap<>();

    public DEFeedAdapter(DETimelineHolder timelineHolder) {
        this.timelineHolder = timelineHolder;
    }

    private boolean isLoadingTop() {
        return timelineHolder.getLoadStatus() == DETimelineHolder.LOANDING_TOP;
    }

    private boolean isLoadingBottom() {
        return timelineHolder.getLoadStatus() == DETimelineHolder.LOANDING_BOTTOM;
    }

    @Override
    public int getCount() {
        // One extra row while loading at either end: ten posts loading at the bottom give 11 rows.
        // The load status is a single value, so the count never grows by two.
        int count = timelineHolder.getPosts().size();
        if (isLoadingTop() || isLoadingBottom()) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With three posts loading at the top, position 0 is the loading block and positions 1 to
        // 3 are posts 0 to 2; loading at the bottom, position 3 is the block and 0 to 2 map
        // straight through.
        if (isLoadingTop()) {
            if (position == 0) {
                return loadingBlock;
            }
            return timelineHolder.getPosts().get(position - 1);
        }
        if (isLoadingBottom() && position == timelineHolder.getPosts().size()) {
            return loadingBlock;
        }
        return timelineHolder.getPosts().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a post's id changes when rows are inserted above it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView hands back a recycled row only for the same type, which is why getView can bind
        // a reused row without checking its layout.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Date labels, not-found markers and the loading block are told apart by class; anything
        // else is cast to DEPost, so the holder's list may hold only these kinds.
        if (item instanceof DEDate) {
            return VIEW_TYPE_DATE;
        } else if (item instanceof DENotFound) {
            return VIEW_TYPE_NOT_FOUND;
        } else if (item instanceof DELoadingBlock) {
            return VIEW_TYPE_LOADING;
        }

        DEPost post = (DEPost) item;
        switch (post.getPostType()) {
            case DEPost.POST_TYPE_ALBUM:
                return VIEW_TYPE_ALBUM;
            case DEPost.POST_TYPE_SURVEY:
                // A survey post gets the survey row only after its loaded data is a
                // DESurveyDocument; before that it is drawn as a plain post row from its content
                // fields.
                return post.getLoadedData() instanceof DESurveyDocument ? VIEW_TYPE_SURVEY : VIEW_TYPE_POST;
            case DEPost.POST_TYPE_NEWS:
                return VIEW_TYPE_NEWS;
            default:
                return VIEW_TYPE_POST;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With every row disabled the list itself handles no item clicks or selection; all
        // interaction goes through listeners on views inside the rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's context is used for inflation and strings and is cast to Activity by the
        // click handlers, so the list must live in an Activity.
        final Context context = parent.getContext();
        int viewType = getItemViewType(position);
        Object item = getItem(position);

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(getRowResource(viewType), parent, false);
        }

        try {
            switch (viewType) {
                case VIEW_TYPE_DATE:
                    TextView dateText = (TextView) rowView.findViewById(R.id.feed_date_text);
                    dateText.setText(((DEDate) item).toLongString());
                    break;
                case VIEW_TYPE_POST:
                    bindHeader(context, rowView, (DEPost) item);
                    bindPost(context, rowView, (DEPost) item);
                    break;
                case VIEW_TYPE_ALBUM:
                    bindHeader(context, rowView, (DEPost) item);
                    bindAlbum(context, rowView, (DEPost) item);
                    break;
                case VIEW_TYPE_SURVEY:
                    bindHeader(context, rowView, (DEPost) item);
                    // getItemViewType picked this case only when getLoadedData is a
                    // DESurveyDocument, so this cast matches.
                    bindSurvey(context, rowView, (DESurveyDocument) ((DEPost) item).getLoadedData());
                    break;
                case VIEW_TYPE_NEWS:
                    bindHeader(context, rowView, (DEPost) item);
                    bindNews(context, rowView, (DEPost) item);
                    break;
                // The not-found and loading rows land here: their layouts show fixed content and
                // need no binding.
                default:
                    break;
            }
        } catch (Exception e) {
            // A failed bind is reported and the row is still returned, possibly half filled, so
            // one bad post does not stop the list from drawing.
            new DEBug(getClass().getSimpleName(), "getView", e).doReportBug();
        }

        return rowView;
    }

    /**
     * Each type maps to its own layout; VIEW_TYPE_POST and any unknown value use row_feed_post.
     */
    private int getRowResource(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DATE:
                return R.layout.row_feed_date;
            case VIEW_TYPE_NOT_FOUND:
                return R.layout.row_feed_not_found;
            case VIEW_TYPE_LOADING:
                return R.layout.row_loading_posts;
            case VIEW_TYPE_ALBUM:
                return R.layout.row_feed_album;
            case VIEW_TYPE_SURVEY:
                return R.layout.row_feed_survey;
            case VIEW_TYPE_NEWS:
                return R.layout.row_feed_news;
            default:
                return R.layout.row_feed_post;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Header shared by every post row
    // ---------------------------------------------------------------------------------------------

    private void bindHeader(final Context context, View rowView, final DEPost post) {
        // Fills author, timeline, time and read flag, then the status icons and their click
        // handlers; every view is set on each bind because a recycled row still shows the previous
        // post's values.
        ImageView authorImage = (ImageView) rowView.findViewById(R.id.feed_author_image);
        TextView authorName = (TextView) rowView.findViewById(R.id.feed_author_name);
        TextView timelineName = (TextView) rowView.findViewById(R.id.feed_timeline_name);
        TextView postTime = (TextView) rowView.findViewById(R.id.feed_post_time);
        View unreadFlag = rowView.findViewById(R.id.feed_unread_flag);
        ImageView deleteButton = (ImageView) rowView.findViewById(R.id.feed_delete);
        ImageView errorButton = (ImageView) rowView.findViewById(R.id.feed_status_error);
        ProgressBar statusProgress = (ProgressBar) rowView.findViewById(R.id.feed_status_progress);

        DEPostAuthor author = post.getAuthor();
        // The self author stays without role until the screen data brings its author data, and
        // its avatar cannot be chosen before that.
        if (author != null && author.getRole() != null && author.getGender() != null) {
            author.putImageInView(authorImage);
            authorName.setText(author.getName());
        } else {
            authorImage.setImageResource(R.drawable.img_person_none);
            // An author without role or gender gets the neutral image and whatever name is already
            // known, or an empty name when there is none.
            authorName.setText(author != null && author.getName() != null ? author.getName() : "");
        }

        timelineName.setText(post.getTimelineName());
        postTime.setText(post.getFormatedTime(context));
        // A post written here is shared with the self author and is never shown as unread.
        unreadFlag.setVisibility(post.isRead() || author == timelineHolder.getSelfAuthor() ? View.GONE : View.VISIBLE);

        boolean isError = post.getServiceStatus() == DEServiceStatus.ERROR;
        // Busy shows only the progress bar; an idle post in error shows only the error icon; the
        // delete icon needs an editable, idle post without error, so at most one of the three is
        // visible.
        statusProgress.setVisibility(post.isBusy() ? View.VISIBLE : View.GONE);
        errorButton.setVisibility(isError && !post.isBusy() ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(post.canEdit() && !post.isBusy() && !isError ? View.VISIBLE : View.GONE);

        // Listeners are replaced on every bind so a recycled row acts on the post it now shows.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEWindowHelper.showDialogConfirm(context, context.getString(R.string.feed_delete_post_question),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The remover starts before the redraw so the rebind sees the
                                // post's state after removal has begun; the No listener is empty
                                // and only closes the dialog.
                                new DEPostRemover((Activity) context, timelineHolder, post).doExecute();
                                notifyDataSetChanged();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        });

        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying repeats the failed operation: a failed removal runs the remover again,
                // a failed creation runs the recorder again, and any other operation only redraws.
                if (post.getOperation() == DEPostOperation.OPERATION_REMOVE) {
                    new DEPostRemover((Activity) context, timelineHolder, post).doExecute();
                } else if (post.getOperation() == DEPostOperation.OPERATION_CREATE) {
                    new DEPostRecorder((Activity) context, post).doExecute();
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads postTitle from the content JSON; missing content or key gives an empty title.
     */
    private String getPostTitle(DEPost post) {
        JSONObject content = post.getContentJSON();
        if (content == null) {
            return "";
        }
        return content.optString("postTitle", "");
    }

    private void setTextOrHide(TextView textView, String text) {
        // The literal text null counts as empty because optString turns a JSON null into that
        // text. Visibility is set in both branches since a recycled view may have been hidden.
        if (text == null || text.isEmpty() || text.equals("null")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Posts made of fields: text, diary, finance, meal, medicine, access, classroom, class diary,
    // PDF and test posts
    // ---------------------------------------------------------------------------------------------

    private void bindPost(final Context context, View rowView, final DEPost post) {
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_post_title), getPostTitle(post));

        LinearLayout fieldsLayout = (LinearLayout) rowView.findViewById(R.id.feed_post_fields);
        // The fields container is emptied first because a recycled row still holds the previous
        // post's field views.
        fieldsLayout.removeAllViews();

        JSONObject content = post.getContentJSON();
        // Without content or a fields array only the title is shown.
        JSONArray fields = content != null ? content.optJSONArray("fields") : null;
        if (fields == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) {
                continue;
            }
            final String fieldName = field.optString("fieldName", "");
            final String fieldContent = field.optString("fieldContent", "");
            // Non-object entries and fields with empty or null content are skipped without a row.
            if (fieldContent.isEmpty() || fieldContent.equals("null")) {
                continue;
            }

            if (isFileURL(fieldContent, field.optString("fieldType", ""), post)) {
                View fileView = inflater.inflate(R.layout.row_feed_file, fieldsLayout, false);
                TextView fileName = (TextView) fileView.findViewById(R.id.feed_file_name);
                final ProgressBar fileProgress = (ProgressBar) fileView.findViewById(R.id.feed_file_progress);
                // A file with no field name gets the generic open file label.
                fileName.setText(fieldName.isEmpty() ? context.getString(R.string.open_file) : fieldName);
                fileProgress.setVisibility(View.GONE);
                // The media id is the field's 1-based place in the array, counting skipped
                // entries, so the third entry of post 42 downloads as index 3 with prefix
                // FeedFile42_.
                final int fileIndex = i + 1;
                fileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAttachment(context, fieldContent, getMimeType(fieldContent, post),
                                fileIndex, "FeedFile" + post.getIdPost() + "_", fileProgress);
                    }
                });
                fieldsLayout.addView(fileView);
            } else {
                View fieldView = inflater.inflate(R.layout.row_feed_field, fieldsLayout, false);
                TextView fieldNameText = (TextView) fieldView.findViewById(R.id.feed_field_name);
                TextView fieldContentText = (TextView) fieldView.findViewById(R.id.feed_field_content);
                setTextOrHide(fieldNameText, fieldName);
                fieldContentText.setText(fieldContent);
                fieldsLayout.addView(fieldView);
            }
        }
    }

    /**
     * Needs text starting with http, which also covers https, and then either a PDF post or a
     * field type of file, pdf or attachment in any letter case; an https link with type PDF
     * passes, text without http never does.
     */
    private boolean isFileURL(String fieldContent, String fieldType, DEPost post) {
        if (!fieldContent.startsWith("http")) {
            return false;
        }
        return post.getPostType() == DEPost.POST_TYPE_PDF || fieldType.equalsIgnoreCase("file")
                || fieldType.equalsIgnoreCase("pdf") || fieldType.equalsIgnoreCase("attachment");
    }

    private String getMimeType(String url, DEPost post) {
        // Looks up the lowercased URL extension; when that gives no type, a null post or a PDF
        // post falls back to application/pdf and anything else to application/octet-stream. Survey
        // attachments pass null, so an unknown extension there is opened as PDF.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null && !extension.isEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null) {
            mimeType = (post == null || post.getPostType() == DEPost.POST_TYPE_PDF) ? "application/pdf" : "application/octet-stream";
        }
        return mimeType;
    }

    private void openAttachment(Context context, String url, String mimeType, int idMedia, String prefix, final View progress) {
        // The progress view is shown when the download starts and hidden when it finishes, through
        // the task's listener; idMedia and prefix go to the task unchanged.
        final DEAttachmentDownloadAndView task = new DEAttachmentDownloadAndView((Activity) context, mimeType, url, idMedia, prefix);
        task.setListener(new DEAttachmentDownloadAndView.Listener() {
            @Override
            public void onStartDownload() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinishDownload() {
                progress.setVisibility(View.GONE);
            }
        });
        task.doExecute();
    }

    // ---------------------------------------------------------------------------------------------
    // Album posts
    // ---------------------------------------------------------------------------------------------

    private JSONArray getAlbumFiles(DEPost post) {
        // Looks first for albumFiles at the top of the content, then in the first field that has
        // one, and otherwise returns an empty array, never null, so callers can loop without
        // checks.
        JSONObject content = post.getContentJSON();
        if (content == null) {
            return new JSONArray();
        }
        JSONArray albumFiles = content.optJSONArray("albumFiles");
        if (albumFiles != null) {
            return albumFiles;
        }
        JSONArray fields = content.optJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field != null && field.optJSONArray("albumFiles") != null) {
                    return field.optJSONArray("albumFiles");
                }
            }
        }
        return new JSONArray();
    }

    private String getAlbumCoverURL(JSONArray albumFiles) {
        // The first file flagged isCoverPageImage is the cover, else the first entry; its
        // thumbnailURL is preferred and mediaURL used when that is missing or null. For
        // [{mediaURL: a}, {isCoverPageImage: true, thumbnailURL: b}] the result is b; an empty
        // array gives an empty string.
        JSONObject cover = null;
        for (int i = 0; i < albumFiles.length(); i++) {
            JSONObject file = albumFiles.optJSONObject(i);
            if (file != null && file.optBoolean("isCoverPageImage", false)) {
                cover = file;
                break;
            }
        }
        if (cover == null) {
            cover = albumFiles.optJSONObject(0);
        }
        if (cover == null) {
            return "";
        }
        String url = cover.optString("thumbnailURL", "");
        if (url.isEmpty() || url.equals("null")) {
            url = cover.optString("mediaURL", "");
        }
        // mediaURL may be a JSON null too, which optString returns as the text null.
        return url.equals("null") ? "" : url;
    }

    private void bindAlbum(final Context context, View rowView, final DEPost post) {
        final String title = getPostTitle(post);
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_post_title), title);
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_post_text), post.getContentText());

        final JSONArray albumFiles = getAlbumFiles(post);
        int itemCount = 0;
        // The count leaves out cover-flagged files: five files with one cover show four items.
        for (int i = 0; i < albumFiles.length(); i++) {
            JSONObject file = albumFiles.optJSONObject(i);
            if (file != null && !file.optBoolean("isCoverPageImage", false)) {
                itemCount++;
            }
        }

        ImageView cover = (ImageView) rowView.findViewById(R.id.feed_album_cover);
        // Clearing first keeps a recycled row from showing another album's cover until this one
        // loads.
        cover.setImageDrawable(null);
        post.putInImageView(cover, getAlbumCoverURL(albumFiles));

        TextView countText = (TextView) rowView.findViewById(R.id.feed_album_count);
        countText.setText(context.getString(R.string.feed_album_items, itemCount));

        // Cover and count open the same screen, which gets the title, or the timeline name when
        // the title is empty, and the whole file list as a JSON string.
        View.OnClickListener openAlbum = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DEAlbumListView.class);
                intent.putExtra("postTitle", title.isEmpty() ? post.getTimelineName() : title);
                intent.putExtra("albumFiles", albumFiles.toString());
                context.startActivity(intent);
            }
        };
        cover.setOnClickListener(openAlbum);
        countText.setOnClickListener(openAlbum);
    }

    // ---------------------------------------------------------------------------------------------
    // News posts
    // ---------------------------------------------------------------------------------------------

    private void bindNews(final Context context, View rowView, final DEPost post) {
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_post_title), getPostTitle(post));
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_post_text), post.getContentText());

        View attachmentsFrame = rowView.findViewById(R.id.feed_news_attachments_frame);
        LinearLayout attachmentsLayout = (LinearLayout) rowView.findViewById(R.id.feed_news_attachments);
        attachmentsLayout.removeAllViews();
        // The frame is hidden when there are no attachments, and the inner list is rebuilt on each
        // bind because a recycled row keeps old attachment views.
        attachmentsFrame.setVisibility(post.getAttachments().isEmpty() ? View.GONE : View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (final DENewsAttachment attachment : post.getAttachments()) {
            View attachmentView = inflater.inflate(R.layout.row_feed_news_attachment, attachmentsLayout, false);
            ImageView thumbnail = (ImageView) attachmentView.findViewById(R.id.feed_attachment_thumbnail);
            ProgressBar progress = (ProgressBar) attachmentView.findViewById(R.id.feed_attachment_progress);

            // The generic icon shows until the attachment's own thumbnail is put in.
            thumbnail.setImageResource(R.drawable.ic_attachment);
            attachment.putThumbnailInImageView(thumbnail);
            progress.setVisibility(attachment.isLoading() ? View.VISIBLE : View.GONE);

            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The redraw after showInViewer makes the progress bar follow the attachment's
                    // isLoading state once the viewer has been started.
                    attachment.showInViewer((Activity) context);
                    notifyDataSetChanged();
                }
            });
            attachmentsLayout.addView(attachmentView);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Survey posts
    // ---------------------------------------------------------------------------------------------

    private void bindSurvey(final Context context, View rowView, final DESurveyDocument survey) {
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_survey_title), survey.getTitle());
        setTextOrHide((TextView) rowView.findViewById(R.id.feed_survey_description), survey.getDescription());

        final ImageView attachmentImage = (ImageView) rowView.findViewById(R.id.feed_survey_attachment);
        final ProgressBar attachmentProgress = (ProgressBar) rowView.findViewById(R.id.feed_survey_attachment_progress);
        final String attachmentURL = survey.getAttachmentURL();
        // Progress starts hidden on each bind and is shown only by a running download's listener.
        attachmentProgress.setVisibility(View.GONE);
        if (attachmentURL == null || attachmentURL.isEmpty()) {
            attachmentImage.setVisibility(View.GONE);
        } else {
            attachmentImage.setVisibility(View.VISIBLE);
            survey.putInImageView(attachmentImage);
            attachmentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The document id, narrowed to int, is the media id.
                    openAttachment(context, attachmentURL, getMimeType(attachmentURL, null),
                            (int) survey.getIdSurveyDocument(), "SurveyAttachment", attachmentProgress);
                }
            });
        }

        LinearLayout questionsLayout = (LinearLayout) rowView.findViewById(R.id.feed_survey_questions);
        // Questions are built once per row and document, so a text answer being typed keeps its
        // view when the list is refreshed; later binds only refresh selection and enabled state.
        if (questionsLayout.getTag() != survey) {
            questionsLayout.removeAllViews();
            buildSurveyQuestions(context, questionsLayout, survey);
            // Tagging happens after the build, and the check above compares by identity, so a new
            // DESurveyDocument object rebuilds the questions even if its content is the same.
            questionsLayout.setTag(survey);
        }
        // Selection and enabled state are refreshed on every bind, rebuilt or not.
        refreshSurveyQuestions(questionsLayout);

        TextView statusText = (TextView) rowView.findViewById(R.id.feed_survey_status);
        statusText.setText(survey.getStatusText(context));

        Button sendButton = (Button) rowView.findViewById(R.id.feed_survey_send);
        ProgressBar sendProgress = (ProgressBar) rowView.findViewById(R.id.feed_survey_progress);
        DESurveyAnswerRecorder recorder = surveyRecorders.get(survey);
        // A recorder that has stopped executing is dropped here, so this and later binds treat the
        // survey as idle and show the send button again if answering is still allowed.
        boolean isSending = recorder != null && recorder.isExecuting();
        if (recorder != null && !isSending) {
            surveyRecorders.remove(survey);
        }
        // Answering is allowed only while no answer is posted and the survey is not overdue.
        boolean canAnswer = !survey.isAnswerPosted() && !survey.isOverdue();

        sendProgress.setVisibility(isSending ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(canAnswer && !isSending ? View.VISIBLE : View.GONE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid survey only gets a short toast; no recorder is stored or started.
                if (!survey.validate()) {
                    Toast.makeText(context, R.string.feed_survey_incomplete, Toast.LENGTH_SHORT).show();
                    return;
                }
                DESurveyAnswerRecorder answerRecorder = new DESurveyAnswerRecorder((Activity) context, survey);
                // The recorder is stored before the redraw so the rebind can find it and ask
                // whether it is still executing.
                surveyRecorders.put(survey, answerRecorder);
                answerRecorder.doExecute();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Each question view is tagged with its question and each option button with its option;
     * refreshSurveyQuestions depends on these tags to find the model behind each view.
     */
    private void buildSurveyQuestions(final Context context, LinearLayout questionsLayout, DESurveyDocument survey) {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final DESurveyQuestion question : survey.getQuestions()) {
            View questionView = inflater.inflate(R.layout.row_feed_survey_question, questionsLayout, false);
            questionView.setTag(question);

            TextView questionText = (TextView) questionView.findViewById(R.id.feed_question_text);
            questionText.setText(question.getQuestionText());

            LinearLayout optionsLayout = (LinearLayout) questionView.findViewById(R.id.feed_question_options);
            final DEEditText answerText = (DEEditText) questionView.findViewById(R.id.feed_question_answer);

            if (question.isOption()) {
                answerText.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.VISIBLE);
                for (final DESurveyOption option : question.getOptions()) {
                    RadioButton optionButton = (RadioButton) inflater.inflate(R.layout.row_feed_survey_option, optionsLayout, false);
                    optionButton.setText(option.getOption());
                    optionButton.setTag(option);
                    // The buttons sit in a plain LinearLayout, not a radio group; a click checks
                    // the tapped button itself and the redraw then sets every button from its
                    // option's getSelected.
                    optionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            option.selectMe();
                            notifyDataSetChanged();
                        }
                    });
                    optionsLayout.addView(optionButton);
                }
            } else {
                optionsLayout.setVisibility(View.GONE);
                answerText.setVisibility(View.VISIBLE);
                // Without an answer object the field starts empty and typed text is not stored
                // anywhere.
                final DESurveyAnswer answer = question.getAnswer();
                answerText.setText(answer != null && answer.getAnswer() != null ? answer.getAnswer() : "");
                answerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (answer != null) {
                            answer.setAnswer(s.toString());
                        }
                    }
                });
                // When the list lives in a DETimelineView, the focused answer field is recorded in
                // its currentInputFocus.
                answerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && context instanceof DETimelineView) {
                            ((DETimelineView) context).currentInputFocus = answerText;
                        }
                    }
                });
            }
            questionsLayout.addView(questionView);
        }
    }

    /**
     * Reads the tags set by buildSurveyQuestions; text fields only get their enabled state, so
     * text being typed is not overwritten.
     */
    private void refreshSurveyQuestions(LinearLayout questionsLayout) {
        for (int i = 0; i < questionsLayout.getChildCount(); i++) {
            View questionView = questionsLayout.getChildAt(i);
            DESurveyQuestion question = (DESurveyQuestion) questionView.getTag();

            if (question.isOption()) {
                LinearLayout optionsLayout = (LinearLayout) questionView.findViewById(R.id.feed_question_options);
                for (int j = 0; j < optionsLayout.getChildCount(); j++) {
                    RadioButton optionButton = (RadioButton) optionsLayout.getChildAt(j);
                    DESurveyOption option = (DESurveyOption) optionButton.getTag();
                    optionButton.setChecked(option.getSelected());
                    optionButton.setEnabled(option.isEnabled());
                }
            } else {
                questionView.findViewById(R.id.feed_question_answer).setEnabled(question.isEnabled());
            }
        }
    }
}
