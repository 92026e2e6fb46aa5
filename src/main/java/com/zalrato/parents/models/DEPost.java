/*
 * Models one timeline post: its counters, timeline and original-post references, timestamps, read
 * state, type-specific content JSON and author. load reads a server JSON object and resolves the
 * author through the shared DETimelineHolder cache. For survey and news types, it also parses the
 * content into a DESurveyDocument or a list of attachments, and save writes the fields back. The
 * second constructor instead builds a new text post locally with current timestamps. Display
 * helpers turn the timestamp into relative text and fetch an album cover image into an ImageView.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEPost {

    /**
     * Values of postType as read from the "postType" key; only survey and news get extra parsing
     * in load, and canEdit excludes survey and medicine-record posts.
     */
    public static final int POST_TYPE_TEXT = 1;
    public static final int POST_TYPE_DIARY = 2;
    public static final int POST_TYPE_FINANCE = 3;
    public static final int POST_TYPE_ALBUM = 4;
    public static final int POST_TYPE_INTERNAL_FINANCE = 5;
    public static final int POST_TYPE_SURVEY = 6;
    public static final int POST_TYPE_MEAL = 7;
    public static final int POST_TYPE_MEDICINE_RECORD = 8;
    public static final int POST_TYPE_ACCESS = 9;
    public static final int POST_TYPE_CLASSROOM = 10;
    public static final int POST_TYPE_NEWS = 11;
    public static final int POST_TYPE_CLASS_DIARY_EVENT = 12;
    public static final int POST_TYPE_PDF = 13;
    public static final int POST_TYPE_TEST_RESULTS = 14;
    public static final int POST_TYPE_TEST_CONTENTS = 15;

    private int postType;
	private long idPost;
	private int numberOfRates;
	private int numberOfShares;
	private int numberOfComments;
	private long idTimeline;
	private String timelineName;
	private String timelineOwner;
	private String timelineOwnerGender = "";
	private String timelineThumbnailURL = "";
	private String timelineIdMediaContent = "";
	private Timestamp timestamp;
	private Timestamp readTimestamp;
	private int idOriginalAuthor;
	private String originalAuthorName;
	private String originalAuthorRole;
	private int idOriginalPost;
	private int idOriginalTimeline;
	private String originalTimelineName;
	private String originalTimelineOwner;
	private Timestamp originalTimestamp;
	private String pageIndex;
	private boolean canEdit;
	/**
	 * Reused across putInImageView calls; its service status decides whether a download is started
	 * or whether the bitmap is ready to show.
	 */
	private final DEImage albumCover = new DEImage();
	/**
	 * Kept apart from the album cover's own status; isBusy reports whether this one is EXCECUTING.
	 */
	DEServiceStatus serviceStatus;
	/**
	 * Holds the parsed DESurveyDocument for survey posts and stays null for every other type.
	 */
	Object loadedData = null;
	boolean isRead;
	int idFeed;
	/**
	 * Shared author cache that load consults before building a new DEPostAuthor.
	 */
	DETimelineHolder holder;
	DEPostAuthor author;
	private JSONObject contentJSON;
	private final ArrayList<DENewsAttachment> attachments = new ArrayList<>();
	DEPostOperation operation = DEPostOperation.OPERATION_NONE;
	

	public Object getLoadedData() {
		return this.loadedData;
	}

	public ArrayList<DENewsAttachment> getAttachments() {
		return this.attachments;
	}

    public DEPost(DETimelineHolder holder) {
        this.holder = holder;
    }

    /**
     * Wraps plain text in the content shape this class reads elsewhere: a "fields" array with one
     * largeText field whose fieldContent is the text, which is where getContentText looks. The
     * text also fills postSearch, while the title and content date stay empty. On a JSONException,
     * the partly built object is returned.
     */
    private JSONObject getContentJSONForText(String text) {

        JSONObject jsonDictionary = new JSONObject();

        JSONArray fields = new JSONArray();

        JSONObject field = new JSONObject();

        try {
            field.put("fieldIcon", "");
            field.put("fieldName", "");
            field.put("fieldType", "largeText");
            field.put("fieldContent", text);
            fields.put(field);

            jsonDictionary.put("fields", fields);
            jsonDictionary.put("postTitle", "");
            jsonDictionary.put("postSearch", text);
            jsonDictionary.put("postContentDate", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonDictionary;
    }

    /**
     * Builds a new text post from a timeline; idPost and the counters stay 0, and both timestamps
     * get the current time.
     */
    public DEPost(DETimelineHolder holder, DEPostAuthor author, DETimeline timeline, String postText) {
		this.holder = holder;
		this.author = author;
		idTimeline = timeline.getIdTimeline();
		timelineName = timeline.getDescription();
		timelineOwner = timeline.getOwnerType();
		timestamp = new Timestamp(System.currentTimeMillis());
		readTimestamp = new Timestamp(System.currentTimeMillis());

        postType = POST_TYPE_TEXT;

        contentJSON = getContentJSONForText(postText);
	}

	public DEPostAuthor getAuthor() {
		return this.author;
	}
	
	public String getTimelineOwnerGender() {
		return this.timelineOwnerGender;
	}

	public String getTimelineThumbnailURL() {
		return this.timelineThumbnailURL;
	}
	
	public String getTimelineIdMediaContent() {
		return this.timelineIdMediaContent;
	}
	
	public void setAuthor(DEPostAuthor value) {
		this.author = value;
	}

	/**
	 * Each key is read through JSONSafe; type-specific parsing runs last because it needs
	 * postType, contentJSON and idPost to be set already.
	 */
	public final void load(JSONObject jsonObject) throws Exception {
		JSONSafe jsonSafe = new JSONSafe(jsonObject);
		this.idPost = jsonSafe.getLong("idPost");
		this.numberOfRates = jsonSafe.getInt("numberOfRates");
		this.numberOfShares = jsonSafe.getInt("numberOfShares");
		this.numberOfComments = jsonSafe.getInt("numberOfComments");
		this.idTimeline = jsonSafe.getInt("idTimeline");
		this.timelineName = jsonSafe.getString("timelineName");
		this.timelineOwner = jsonSafe.getString("timelineOwner");
		this.timestamp = jsonSafe.getTimestamp("timestamp");
		this.idOriginalPost = jsonSafe.getInt("idOriginalPost");
		this.idOriginalAuthor = jsonSafe.getInt("idOriginalAuthor");
		this.originalAuthorName = jsonSafe.getString("originalAuthorName");
		this.originalAuthorRole = jsonSafe.getString("originalAuthorRole");
		this.idOriginalTimeline = jsonSafe.getInt("idOriginalTimeline");
		this.originalTimelineName = jsonSafe.getString("originalTimelineName");
		this.originalTimelineOwner = jsonSafe.getString("originalTimelineOwner");
		this.originalTimestamp = jsonSafe.getTimestamp("originalTimestamp");
		this.timelineOwnerGender = jsonSafe.getString("timelineOwnerGender"); 
		this.timelineThumbnailURL = jsonSafe.getString("timelineThumbnailURL"); 
		this.timelineIdMediaContent = jsonSafe.getString("timelineIdMediaContent");
		// An empty or literal "null" media id is normalized to "0".
		if (this.timelineIdMediaContent.isEmpty() || this.timelineIdMediaContent.equals("null")) {
		    this.timelineIdMediaContent = "0";
        }
        
		this.postType = jsonSafe.getInt("postType");
		this.contentJSON = jsonSafe.getJSONObject("contentJSON");
		this.pageIndex = jsonSafe.getString("pageIndex");
		this.canEdit = jsonSafe.getBoolean("canEdit");
		// isRead arrives as an integer flag, and only 1 counts as read.
		this.isRead = jsonSafe.getInt("isRead") == 1;
		this.idFeed = jsonSafe.getInt("idFeed");
		this.readTimestamp = jsonSafe.getTimestamp("readTimestamp");

		int idAuthor = jsonSafe.getInt("idAuthor");
		// Posts by the same author share one DEPostAuthor: the first post seen creates it from its
		// own author keys and registers it in the holder, and later posts reuse it.
		this.author = this.holder.getAuthor(idAuthor);
		if (this.author == null) {
			this.author = new DEPostAuthor();
			this.author.loadFromPost(jsonObject);
			this.holder.addAuthor(this.author);
		}
        
        switch (this.postType) {
            case POST_TYPE_SURVEY: {
                DESurveyDocument surveyDocument = new DESurveyDocument();
                surveyDocument.setIdPost(this.idPost);
                // Survey content sits under contentJSON.content, and the document gets idPost
                // before it loads.
                surveyDocument.load(this.contentJSON.getJSONObject("content"));
                this.loadedData = surveyDocument;
                break;
            }
            case POST_TYPE_NEWS:
                loadAttachments();
                break;
        }

    }

	/**
	 * Attachments come from the first field's "attachments" array, and each gets idPost and a
	 * 1-based position, so the third entry gets 3. The list is cleared first so that a reload does
	 * not duplicate entries.
	 */
	private void loadAttachments() throws Exception {

		JSONArray jsonFields = this.contentJSON.getJSONArray("fields");
		JSONArray jsonAttachments = ((JSONObject)jsonFields.get(0)).getJSONArray("attachments");

		int numAttachments = jsonAttachments.length();
		this.attachments.clear();

		for (int index=0; index < numAttachments; index++) {
			JSONObject jsonObject = jsonAttachments.getJSONObject(index);
			DENewsAttachment attachment = new DENewsAttachment();
			attachment.load(jsonObject, this.idPost, index+1);
			this.attachments.add(attachment);
		}

	}

	/**
	 * Author keys are written into the same object by saveToPost, mirroring how load reads them
	 * through loadFromPost; timestamp and originalTimestamp must be non-null.
	 */
	public final JSONObject save() throws Exception {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("idPost", this.idPost);
		jsonObject.put("numberOfRates", this.numberOfRates);
		jsonObject.put("numberOfShares", this.numberOfShares);
		jsonObject.put("numberOfComments", this.numberOfComments);
		jsonObject.put("idTimeline", this.idTimeline);
		jsonObject.put("timelineName", this.timelineName);
		jsonObject.put("timelineOwner", this.timelineOwner);
		jsonObject.put("timestamp", this.timestamp.toString());
		jsonObject.put("idOriginalPost", this.idOriginalPost);
		jsonObject.put("idOriginalAuthor", this.idOriginalAuthor);
		jsonObject.put("originalAuthorName", this.originalAuthorName);
		jsonObject.put("originalAuthorRole", this.originalAuthorRole);
		jsonObject.put("idOriginalTimeline", this.idOriginalTimeline);
		jsonObject.put("originalTimelineName", this.originalTimelineName);
		jsonObject.put("originalTimelineOwner", this.originalTimelineOwner);
		jsonObject.put("originalTimestamp", this.originalTimestamp.toString());
		jsonObject.put("postType", this.postType);
		jsonObject.put("contentJSON", this.contentJSON);
		jsonObject.put("pageIndex", this.pageIndex);
		jsonObject.put("canEdit", this.canEdit);
		jsonObject.put("isRead", this.isRead ? 1 : 0);
		jsonObject.put("idFeed", this.idFeed);
		jsonObject.put("readTimestamp", this.readTimestamp);

		this.author.saveToPost(jsonObject);

		return jsonObject;
	}
	
	public String getPageIndex(){
		return this.pageIndex;
	}

	public String getFormatedTime(Context context) {

		Date date = new Date();

        // diff is whole seconds since the post, truncated. Up to 120 s reads as a little while
        // ago, and this includes future times, whose diff is negative. Up to an hour shows
        // minutes, so 150 s gives 2. Up to a day shows hours, so 7300 s gives 121 minutes and then
        // 2 hours. Older posts show a short locale date and time.
        long diff = (date.getTime() - this.timestamp.getTime()) / 1000;

        if (diff <= 120) {
            return context.getResources().getString(R.string.feed_a_little_ago);

        }

        if (diff > 120 && diff <= 3600) {
            diff /= 60;
            if (diff == 1) {
                return context.getResources().getString(R.string.feed_a_minute_ago);
            }
            return context.getResources().getString(R.string.feed_a_minutes_ago).replace("{0}", "" + diff);
        }

        if (diff > 3600 && diff <= 86400) {
            // Both integer divisions truncate, so 5400 s becomes 90 and then 1, which picks the
            // singular hour text.
            diff /= 60;
            diff /= 60;
            if (diff == 1) {
                return context.getResources().getString(R.string.feed_hour_ago);
            }
            return context.getResources().getString(R.string.feed_hours_ago).replace("{0}", "" + diff);

        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        return dateFormat.format(this.timestamp);
	}
	
	/**
	 * Returns the first field's fieldContent as text, or "" when the fields array, its first entry
	 * or the key is missing.
	 */
	public String getContentText() {
        try {
            JSONArray fields = this.contentJSON.getJSONArray("fields");
            JSONObject field = (JSONObject) fields.get(0);
            return field.get("fieldContent").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
	}

	public DEImage getAlbumCover() {
    	return this.albumCover;
    }

    /**
     * Work happens only while status is UNKNOWN and the URL is non-empty. The last path segment of
     * the URL becomes the image prefix with media id 1, so ".../covers/abc.jpg" gives "abc.jpg". A
     * stored high-res copy is tried first, and a download starts only if no bitmap was found. The
     * view is set only once status is COMPLETED.
     */
    public void putInImageView(ImageView imageView, final String imageURL) {
    	Activity activity = (Activity)imageView.getContext();

        if (this.albumCover.getServiceStatus() == DEServiceStatus.UNKNOWN && ! imageURL.isEmpty()) {
            String[] tokenURL = imageURL.split("/");
            String prefix = tokenURL[tokenURL.length-1];
        	this.albumCover.setPrefix(prefix);
       		this.albumCover.setIdMedia(1);
        	this.albumCover.loadHighResFromSD();
        	if (! this.albumCover.hasBitmap()) {
            	DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(activity, this.albumCover, imageURL);
            	// Status is set before doExecute, so a second call made before the download
            	// finishes does not start another one.
            	this.albumCover.setServiceStatus(DEServiceStatus.EXCECUTING);
            	serviceCaller.setTag(this);
            	serviceCaller.doExecute();
       	}
        }
        if (this.albumCover.getServiceStatus() == DEServiceStatus.COMPLETED) {
            imageView.setImageBitmap(this.albumCover.getBitmapImage());
        }
    }	

    public String getTimelineName() {
        return this.timelineName;
    }

    public String getTimelineOwner() {
        return  this.timelineOwner;
    }

	public int getPostType() {
		return  this.postType;
	}

	public JSONObject getContentJSON() {
		return  this.contentJSON;
	}

	/**
	 * Also false for survey and medicine-record posts, whatever the server's canEdit flag says.
	 */
	public boolean canEdit() {
		return (this.canEdit && this.postType != POST_TYPE_SURVEY && this.postType != POST_TYPE_MEDICINE_RECORD);
	}


	public void setCanEdit(boolean value) {
		this.canEdit = value;
	}

	public boolean isBusy() {
        return this.serviceStatus == DEServiceStatus.EXCECUTING;
    }

    public long getIdPost() {
        return  this.idPost;
    }

    public long getIdTimeline() {
        return  this.idTimeline;
    }

    public Timestamp getTimestamp() {
        return  this.timestamp;
    }

    public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp;}

	public void setPageIndex(String pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setIdPost(int idPost) {
		this.idPost = idPost;
	}

    public DEServiceStatus getServiceStatus() {
        return  this.serviceStatus;
    }
    public void setServiceStatus(DEServiceStatus status) {
        this.serviceStatus = status;
    }

    public DEPostOperation getOperation() {
        return  this.operation;
    }

    public void setOperation(DEPostOperation op) {
        this.operation = op;
    }

	public boolean isRead() { return this.isRead; }

	public int getIdFeed() { return this.idFeed; }

	public Timestamp getReadTimestamp() { return this.readTimestamp; }
}
