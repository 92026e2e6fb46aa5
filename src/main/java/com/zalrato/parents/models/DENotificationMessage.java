/*
 * Holds one notification message, plus optionally the message it replies to, and converts it to
 * and from JSON. The media id has no field of its own; it lives inside the thumbnail image, so
 * getIdMedia and setIdMedia go through image. load fills the fields from a server record and asks
 * the image to load from local storage, and save writes a narrower set of fields back out. The
 * View, Uri and file-path fields are only held for callers through plain accessors and are never
 * serialized.
 */
package com.zalrato.parents.models;

import android.net.Uri;
import android.view.View;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import org.json.JSONObject;

public class DENotificationMessage {
	private Long idMessage;
	/**
	 * Created with the object, so setIdMedia works after either constructor. Only the Long
	 * constructor gives it a prefix.
	 */
	private DEImage image = new DEImage();
	private DEDate date;
	private DETime time;
	private Boolean isRead;
	private String message;
	private Boolean isFromResponsible;
	private Long fromID;
	private Boolean isFromMe;
	private String mimeType;
	private String originalFileName;
	private Uri dataUri;
	private String filePath;
	private View view;
	private String thumbnailURL = "";
	private String mediaURL = "";
	private String contentsAnswered;
	private String mimeTypeAnswered;
	private String originalFileNameAnswered;
	private String schoolFileNameAnswered;
	private String thumbnailFileNameAnswered;
	private Long idMediaContentAnswered;
	private DEDate dateAnswered;
	private DETime timeAnswered;
	private boolean isFromMeAnswered;
	/**
	 * The Answered fields describe the replied-to message. They stay null or false until load
	 * finds an answered id or a setter is called.
	 */
	private boolean isNotificationMessageAnsweredActive;
	private DEImage imageAnswered;
	private boolean isFromResponsibleAnswered;
	private String mediaURLAnswered;
	private String thumbnailURLAnswered;
	private Long idNotificationMessageAnswered;
	private Long fromIDAnswered;

	/**
	 * Leaves date, time, message, the flags and the image prefix unset. save calls toString on
	 * date and time, so they must be set, through load or the setters, before save.
	 */
	public DENotificationMessage(){
		isNotificationMessageAnsweredActive = false;
		imageAnswered = new DEImage();
	}

	/**
	 * Gives every main field a neutral default (read, not from me or a responsible, sender 0,
	 * empty text, current date and time), so save works before any load.
	 */
	public DENotificationMessage(Long idMessage) {
		this.isNotificationMessageAnsweredActive = false;
		this.imageAnswered = new DEImage();
		this.idMessage = idMessage;
		mimeType = "";
		image.setPrefix("notificationThumbnail");
		date = new DEDate();
		time = new DETime();
		isRead = true;
		message = "";
		isFromResponsible = false;
		isFromMe = false;
		fromID = 0l;
		originalFileName = "";

		this.imageAnswered.setPrefix("notificationThumbnail_answered");
	}

	public String getContentsAnswered() {
		return contentsAnswered;
	}

	public  void setContentsAnswered(String value){
		this.contentsAnswered = value;
	}

	public String getMimeTypeAnswered() {
		return mimeTypeAnswered;
	}

	public  void setMimeTypeAnswered(String value){
		this.mimeTypeAnswered = value;
	}

	public String getOriginalFileNameAnswered() {
		return originalFileNameAnswered;
	}

	public  void setOriginalFileNameAnswered(String value){
		this.originalFileNameAnswered = value;
	}

	public String getSchoolFileNameAnswered() {
		return schoolFileNameAnswered;
	}

	public  void setSchoolFileNameAnswered(String value){
		this.schoolFileNameAnswered = value;
	}

	public String getThumbnailFileNameAnswered() {
		return thumbnailFileNameAnswered;
	}

	public  void setThumbnailFileNameAnswered(String value){
		this.thumbnailFileNameAnswered = value;
	}

	public Long getIdMediaContentAnswered() {
		return this.idMediaContentAnswered;
	}

	public void setIdMediaContentAnswered(Long value) {
		this.idMediaContentAnswered = value;
	}

	public DEDate getDateAnswered() {
		return dateAnswered;
	}

	public void setDateAnswered(DEDate value) {
		this.dateAnswered = value;
	}

	public DETime getTimeAnswered() {
		return this.timeAnswered;
	}

	public void setTimeAnswered(DETime value) {
		this.timeAnswered = value;
	}

	public boolean isFromMeAnswered() {
		return this.isFromMeAnswered;
	}

	public void setFromMeAnswered(boolean value) {
		this.isFromMeAnswered = value;
	}

	public boolean isNotificationMessageAnsweredActive() {
		return this.isNotificationMessageAnsweredActive;
	}

	public void setNotificationMessageAnsweredActive(boolean value) {
		this.isNotificationMessageAnsweredActive = value;
	}

	public DEImage getImageAnswered() {
		return imageAnswered;
	}

	public void setImageAnswered(DEImage value) {
		this.imageAnswered = value;
	}

	public boolean isFromResponsibleAnswered() {
		return this.isFromResponsibleAnswered;
	}

	public void setFromResponsibleAnswered(boolean value) {
		this.isFromResponsibleAnswered = value;
	}

	public String getMediaURLAnswered() {
		return mediaURLAnswered;
	}

	public void setMediaURLAnswered(String value) {
		this.mediaURLAnswered = value;
	}

	public String getThumbnailURLAnswered() {
		return thumbnailURLAnswered;
	}

	public void setThumbnailURLAnswered(String value) {
		this.thumbnailURLAnswered = value;
	}

	public Long getFromIDAnswered() {
		return this.fromIDAnswered;
	}

	public void setFromIDAnswered(Long value) {
		this.fromIDAnswered = value;
	}

	public Long getIdNotificationMessageAnswered() {
		return this.idNotificationMessageAnswered;
	}

	public void setIdNotificationMessageAnswered(Long value) {
		this.idNotificationMessageAnswered = value;
	}

	public View getView() {
		return view;
	}

	public Uri getDataUri() { return dataUri; }

	public void setDataUri(Uri value){ this.dataUri = value; }

	public void setView(View value) {
		this.view = value;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String value){ this.filePath = value; }

	/**
	 * Does nothing unless idNotification is present, so a record without it leaves the object
	 * unchanged. The keys read unconditionally below must exist, because getLong, getString and
	 * getBoolean throw JSONException for an absent key. That aborts the load part-way, with the
	 * earlier fields already set.
	 */
	public final void load(JSONObject jsonMessage) throws Exception{
		if(jsonMessage.has("idNotification")) {
			this.setIdMessage(jsonMessage.getLong("idNotification"));
			this.setMimeType(jsonMessage.getString("mimeType"));
			// The media id is stored on image before loadFromSD is called on that same image
			// below.
			this.setIdMedia(jsonMessage.getLong("idMedia"));
			this.setDate(new DEDate(jsonMessage.getString("date")));
			this.setTime(new DETime(jsonMessage.getString("time")));
			this.setIsRead(jsonMessage.getBoolean("isRead"));
			this.setMessage(jsonMessage.getString("contents"));
			this.setIsFromResponsible(jsonMessage.getBoolean("isFromResponsible"));
			this.setFromID(jsonMessage.getLong("fromID"));
			this.setIsFromMe(jsonMessage.getBoolean("isFromMe"));
			if(jsonMessage.has("thumbnailURL")) {
				thumbnailURL = jsonMessage.getString("thumbnailURL");
			} else {
				thumbnailURL = "";
			}
			// Missing URLs become "" rather than null, so after load these getters return a
			// string.
			mediaURL = jsonMessage.has("mediaURL") ? jsonMessage.getString("mediaURL") : "";
			// The boolean result is not checked, so load continues whether or not a stored copy
			// was found.
			this.image.loadFromSD(DEImage.IMAGE_RESOLUTION_SMALL);
			if(jsonMessage.has("originalFileName")){
				this.setOriginalFileName(jsonMessage.getString("originalFileName"));
			}

			// The answered block runs only when the answered id exists and is not JSON null, whose
			// string form is "null". Inside it, get throws when a key is absent, so every key read
			// below must be present whenever the answered id is.
			if(jsonMessage.has("idNotificationMessageAnswered") && !jsonMessage.getString("idNotificationMessageAnswered").equals("null")){
				if(jsonMessage.get("idNotificationMessageAnswered") != null) {this.setIdNotificationMessageAnswered(jsonMessage.getLong("idNotificationMessageAnswered"));}
				// fromIDAnswered and idMediaAnswered are also skipped when their value is an empty
				// string, which leaves those fields null.
				if(jsonMessage.get("fromIDAnswered") != null && !jsonMessage.get("fromIDAnswered").equals("")) {this.setFromIDAnswered(jsonMessage.getLong("fromIDAnswered"));}
				if(jsonMessage.get("idMediaAnswered") != null && !jsonMessage.get("idMediaAnswered").equals("")) {this.setIdMediaContentAnswered(jsonMessage.getLong("idMediaAnswered"));}
				if(jsonMessage.get("contentsAnswered") != null) {this.setContentsAnswered(jsonMessage.getString("contentsAnswered")); }
				if(jsonMessage.get("mimeTypeAnswered") != null) {this.setMimeTypeAnswered(jsonMessage.getString("mimeTypeAnswered"));}
				if(jsonMessage.get("thumbnailFileNameAnswered") != null) {this.setThumbnailFileNameAnswered(jsonMessage.getString("thumbnailFileNameAnswered"));}
				if(jsonMessage.get("mediaURLAnswered") != null) {this.setMediaURLAnswered(jsonMessage.getString("mediaURLAnswered"));}
				if(jsonMessage.get("schoolFileNameAnswered") != null) {this.setSchoolFileNameAnswered(jsonMessage.getString("schoolFileNameAnswered"));}
				if(jsonMessage.get("thumbnailURLAnswered") != null) {this.setThumbnailURLAnswered(jsonMessage.getString("thumbnailURLAnswered"));}
				if(jsonMessage.get("dateAnswered") != null) {this.setDateAnswered(new DEDate(jsonMessage.getString("dateAnswered")));}
				if(jsonMessage.get("timeAnswered") != null) {this.setTimeAnswered(new DETime(jsonMessage.getString("timeAnswered")));}
				if(jsonMessage.get("isFromResponsibleAnswered") != null) {this.setFromResponsibleAnswered(jsonMessage.getBoolean("isFromResponsibleAnswered"));}
				if(jsonMessage.get("isNotificationMessageAnsweredActive") != null) {this.setNotificationMessageAnsweredActive(jsonMessage.getBoolean("isNotificationMessageAnsweredActive"));}
				if(jsonMessage.get("isFromMeAnswered") != null) {this.setFromMeAnswered(jsonMessage.getBoolean("isFromMeAnswered"));}
			}
		}
	}

	/**
	 * Writes the main fields and part of the answered ones. originalFileName and
	 * idNotificationMessageAnswered are not written, so loading this output back skips the whole
	 * answered block. Android's JSONObject.put removes a key whose value is null, so unset
	 * answered fields are simply omitted.
	 */
	public final JSONObject save() throws Exception {
		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("idNotification", this.getIdMessage());
		jsonMessage.put("mimeType", this.getMimeType());
		jsonMessage.put("idMedia", this.getIdMedia());
		jsonMessage.put("date", this.getDate().toString());
		jsonMessage.put("time", this.getTime().toString());
		jsonMessage.put("isRead", this.isRead());
		jsonMessage.put("contents", this.getMessage());
		jsonMessage.put("isFromResponsible", this.isFromResponsible());
		jsonMessage.put("fromID", this.getFromID());
		jsonMessage.put("isFromMe", this.isFromMe());
		jsonMessage.put("thumbnailURL", thumbnailURL);
		jsonMessage.put("mediaURL", mediaURL);

		jsonMessage.put("mediaURLAnswered", mediaURLAnswered);
		jsonMessage.put("schoolFileNameAnswered", schoolFileNameAnswered);
		jsonMessage.put("thumbnailURLAnswered", thumbnailURLAnswered);
		jsonMessage.put("dateAnswered", dateAnswered);
		jsonMessage.put("timeAnswered", timeAnswered);
		jsonMessage.put("isFromResponsibleAnswered", isFromResponsibleAnswered);
		jsonMessage.put("isFromMeAnswered", isFromMeAnswered);
		return jsonMessage;
	}

	public final Long getIdMessage() {
		return idMessage;
	}

	public final void setIdMessage(Long value) {
		this.idMessage = value;
	}

	/**
	 * Reads through image, so after setImage the id comes from the new image rather than the old
	 * one.
	 */
	public final Long getIdMedia() {
		return image.getIdMedia();
	}

	public final void setIdMedia(Long value) {
		image.setIdMedia(value);
	}

	public final DEImage getImage() {
		return image;
	}

	public final void setImage(DEImage value) {
		this.image = value;
	}

	public final DEDate getDate() {
		return date;
	}

	public final void setDate(DEDate value) {
		this.date = value;
	}

	public final DETime getTime() {
		return time;
	}

	public final void setTime(DETime value) {
		this.time = value;
	}

	public final Boolean isRead() {
		return isRead;
	}

	public final void setIsRead(Boolean value) {
		this.isRead = value;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String value) {
		this.message = value;
	}

	public final Boolean isFromResponsible() {
		return isFromResponsible;
	}

	public final void setIsFromResponsible(Boolean value) {
		this.isFromResponsible = value;
	}

	public final Long getFromID() {
		return fromID;
	}

	public final void setFromID(Long value) {
		this.fromID = value;
	}

	public final Boolean isFromMe() {
		return isFromMe;
	}

	public final void setIsFromMe(Boolean value) {
		this.isFromMe = value;
	}

	public final String getMimeType() {
		return mimeType;
	}

	public final void setMimeType(String value) {
		this.mimeType = value;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String value) {
		this.originalFileName = value;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	/**
	 * Sets the value that save writes under mediaURL.
	 */
	public void setMediaUrl(String value) {
		this.mediaURL = value;
	}
}
