/*
 * Models one notification contact or channel read from server JSON, and works out what a list row
 * shows for it. loadForList reads a student-style record keyed by idStudent, while load reads a
 * staff or parent record keyed by id. Both fill the same fields and then choose an avatar: inline
 * thumbnail bytes first, then a locally stored copy, then a bundled drawable picked by channel
 * type, role and gender. save writes the fields back out with the id under both keys, so either
 * loader can read the result. The title, subtitle and channel checks all branch on channelType
 * together with the class and subject counts.
 */
package com.zalrato.parents.models;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.parents.R;

import org.json.JSONObject;

public class DENotificationContact {
	/**
	 * Gender codes used by load and save. loadForList compares against a literal "M" instead, so
	 * changing these values does not affect it.
	 */
	private final String genderMale = "M";
	private final String genderFemale = "F";
	/**
	 * Needed to decode the fallback drawables and to read the subtitle string resource.
	 */
	private final Context context;
	private long idNotificationChannel;
	private long idContact = 0;
	private String name;
	private String role;
	private Boolean isResponsible;
	private Boolean isClassTeacher;
	private Boolean isPrincipal;
	private Integer unreadNotifications;
	private DEImage image;
	private Boolean isMe;
	private Gender gender = Gender.Male;

	//CHANNEL
	private String thumbnailURL = "";
	/**
	 * The channel fields start as empty strings or zero so the title, subtitle and channel checks
	 * can call equals and compare counts on a contact that was never loaded.
	 */
	private String name2 = "";
	private String name3 = "";
	private String channelType = "";
	private Integer classCount = 0;
	private Integer subjectCount = 0;
	/**
	 * Each of these three flags becomes true when its key is absent from the incoming JSON; see
	 * the loaders.
	 */
	private boolean isSendEnabled;
	private boolean isStudentLogin;
	private boolean isEnableSendAudio;


	public enum Gender {
		Male,
		Female
	}

	private String searchTerm = "";

	public DENotificationContact(Context context) {
		this.context = context;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public long getIdNotificationChannel() {
		return idNotificationChannel;
	}

	public boolean isSendEnabled() {
		return isSendEnabled;
	}

	public boolean isStudentLogin() {
		return isStudentLogin;
	}

	public void setStudentLogin(boolean studentLogin) {
		isStudentLogin = studentLogin;
	}

	public boolean isEnableSendAudio() {
		return isEnableSendAudio;
	}

	public void setEnableSendAudio(boolean enableSendAudio) {
		isEnableSendAudio = enableSendAudio;
	}

	/**
	 * Reads a student entry. Any gender value other than "M", including "m" or an empty string,
	 * maps to Female. Non-empty thumbnailBytes sets the image directly and returns early, skipping
	 * the stored-copy lookup and the fallback drawables. Empty thumbnailBytes falls through to
	 * them.
	 */
	public void loadForList(JSONObject contactJSON) throws Exception{
		JSONSafe contactSafe = new JSONSafe(contactJSON);
		this.idContact = contactSafe.getLong("idStudent");
		this.idNotificationChannel = contactSafe.getLong("idNotificationChannel");
		this.name = contactSafe.getString("name");
		this.gender = (contactSafe.getString("gender").equals("M") ? Gender.Male : Gender.Female);
		this.unreadNotifications = contactSafe.getInt("unreadNotificationCount");

		this.name2 = contactSafe.getString("name2");
		this.name3 = contactSafe.getString("name3");
		this.channelType = contactSafe.getString("channelType");
		this.classCount = contactSafe.getInt("classCount");
		this.subjectCount = contactSafe.getInt("subjectCount");

		// A missing key yields true without reading it; a present key uses its own value, so an
		// explicit false is kept.
		this.isSendEnabled = !contactSafe.has("isSendEnabled") || contactSafe.getBoolean("isSendEnabled");
		this.isStudentLogin = !contactSafe.has("isStudentLogin") || contactSafe.getBoolean("isStudentLogin");
		this.isEnableSendAudio = !contactSafe.has("isEnableSendAudio") || contactSafe.getBoolean("isEnableSendAudio");

		long idMedia = contactSafe.getLong("idMedia");
		this.image = new DEImage();
		this.image.setIdMedia(idMedia);

		this.image.setPrefix("studentMedia");

		// The URL branch records only the URL and the file-name suffix. The bitmap itself still
		// comes from local storage below.
		if(contactSafe.has("thumbnailURL")) {
			thumbnailURL = contactSafe.getString("thumbnailURL");
			this.image.setSuffix(DEImage.fileNamePart(thumbnailURL));
		} else if(contactSafe.has("thumbnailBytes")) { //Exibir imagem
			String thumbnailBytes = contactSafe.getString("thumbnailBytes");
			if(!thumbnailBytes.isEmpty()) {
				this.image.setImage(thumbnailBytes);
				return;
			}
		}

		// When no stored copy is found at resolution 100, a bundled drawable is used: the channel
		// icon when isChannel is true, otherwise a boy or girl avatar by gender.
		if(!this.image.loadFromSD(100)) {
			if (isChannel()) {
				this.image.setBitmapImage(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_external_channel_black));
			} else {
				if(this.getGender().equals(Gender.Male)){
					this.image.setBitmapImage(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.avatar_menino));
				} else {
					this.image.setBitmapImage(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.avatar_menina));
				}
			}
		}
	}

	/**
	 * Reads a contact entry. When "id" is 0, only idContact changes; name, role, the flags and the
	 * image keep their earlier values, which are null on a fresh object.
	 */
	public void load(JSONObject contactJSON) throws Exception{
		JSONSafe contactSafe = new JSONSafe(contactJSON);
		this.idContact = contactSafe.getLong("id");
		if(this.idContact != 0){
			this.isResponsible = contactSafe.getBoolean("isResponsible");
			this.name = contactSafe.getString("name");
			this.role = contactSafe.getString("role");
			this.isMe = contactSafe.getBoolean("isMe");
			this.gender = (contactSafe.getString("gender").equals(genderMale) ? Gender.Male : Gender.Female);
			this.isClassTeacher = contactSafe.getBoolean("isClassTeacher");
			this.isPrincipal = contactSafe.getBoolean("isPrincipal");
			this.unreadNotifications = contactSafe.getInt("unreadNotificationCount");
			// Read with getInt here, whereas loadForList uses getLong.
			this.idNotificationChannel = contactSafe.getInt("idNotificationChannel");

			this.name2 = contactSafe.getString("name2");
			this.name3 = contactSafe.getString("name3");
			this.channelType = contactSafe.getString("channelType");
			this.classCount = contactSafe.getInt("classCount");
			this.subjectCount = contactSafe.getInt("subjectCount");
			this.isSendEnabled = !contactSafe.has("isSendEnabled") || contactSafe.getBoolean("isSendEnabled");
			this.isStudentLogin = !contactSafe.has("isStudentLogin") || contactSafe.getBoolean("isStudentLogin");
			this.isEnableSendAudio = !contactSafe.has("isEnableSendAudio") || contactSafe.getBoolean("isEnableSendAudio");

			this.image = new DEImage();
			int idMedia = contactSafe.getInt("idMedia");
			this.image.setIdMedia(idMedia);
			// The prefix depends on role, so role must already be read at this point. For example,
			// role "teacher" gives "teacherMedia".
			this.image.setPrefix(this.role + "Media");

			// Unlike loadForList, a thumbnailURL here sets no suffix on the image.
			if(contactSafe.has("thumbnailURL")) {
				thumbnailURL = contactSafe.getString("thumbnailURL");
			} else if(contactSafe.has("thumbnailBytes")) {
				String thumbnailBytes = contactSafe.getString("thumbnailBytes");
				if(!thumbnailBytes.isEmpty()) {
					this.image.setImage(thumbnailBytes);
					// Inline bytes are also saved as a thumbnail before returning, so the cache
					// lookup and the fallback avatars are skipped.
					this.image.saveImageThumbnail();
					return;
				}
			}

			// Fallback order: channel icon first, then parent avatars for the user or a
			// responsible, then principal avatars, then teacher avatars for everyone else. Because
			// isMe and isResponsible are checked first, a principal who is also responsible gets a
			// parent avatar.
			if(!this.image.loadFromCache(context, 120)) {
				if (this.isChannel()) {
					this.image.setBitmapImage(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_external_channel_black));
				} else if(this.isMe || this.isResponsible){
					this.image.setBitmapImage(BitmapFactory.decodeResource(
							this.context.getResources(),
							(this.getGender().equals(Gender.Male) ? R.drawable.avatar_pai : R.drawable.avatar_mae)));
				} else if(this.isPrincipal) {
					this.image.setBitmapImage(BitmapFactory.decodeResource(
							this.context.getResources(),
							(this.getGender().equals(Gender.Male) ? R.drawable.avatar_diretor : R.drawable.avatar_diretora)));
				} else {
					this.image.setBitmapImage(BitmapFactory.decodeResource(
							this.context.getResources(),
							(this.getGender().equals(Gender.Male) ? R.drawable.avatar_professor : R.drawable.avatar_professora)));
				}
			}
		}
	}

	/**
	 * Worked cases for CLASS_SUBJECT_STUDENT: counts 1 class and 3 subjects give name3; 2 and 1
	 * give name2; 1 and 1 give name. Any other pair, such as 2 and 2 or 0 and 0, gives name3 + "/"
	 * + name2. Every other type, including an empty one, gives name.
	 */
	public String getListMainTitle() {
		switch (this.channelType) {
			case "CLASS_SUBJECT_STUDENT":
				if(this.classCount == 1 && this.subjectCount > 1){
					return this.name3;
				}
				else if(this.classCount > 1 && this.subjectCount == 1){
					return this.name2;
				}
				else if(this.classCount == 1 && this.subjectCount == 1){
					return this.name;
				}
				else {
					return this.name3.concat("/").concat(this.name2);
				}
			case "EXTERNAL_STUDENT":
			case "EXTERNAL_RESPONSIBLE":
			default:
				return this.name;
		}
	}

	/**
	 * Pairs with getListMainTitle. For CLASS_SUBJECT_STUDENT the subtitle is name, except when
	 * both counts are 1: the title is already name there, so the subtitle is empty.
	 * EXTERNAL_STUDENT shows name2, EXTERNAL_RESPONSIBLE shows a fixed resource string, and other
	 * types show nothing.
	 */
	public String getListSubTitle(boolean isMaster) {
		switch (this.channelType) {
			case "CLASS_SUBJECT_STUDENT":
				if(this.classCount == 1 && this.subjectCount > 1){
					return this.name;
				}
				else if(this.classCount > 1 && this.subjectCount == 1){
					return this.name;
				}
				else if(this.classCount == 1 && this.subjectCount == 1){
					return "";
				}
				else {
					return this.name;
				}
			case "EXTERNAL_STUDENT":
				return this.name2;
			case "EXTERNAL_RESPONSIBLE":
				return this.context.getString(R.string.notification_only_you);
			default:
				return "";
		}
	}

	public boolean isStudentChannel(){
		return this.channelType.equals("CLASS_SUBJECT_STUDENT") ||
            this.channelType.equals("CLASS_STUDENT") ||
            this.channelType.equals("LEVEL_STUDENT") ||
            this.channelType.equals("GLOBAL_STUDENT");
	}

	/**
	 * && binds tighter than ||, so an untyped contact counts as a channel only when it has a
	 * positive channel id. For example, "" with id 5 gives true, and "" with id 0 gives false.
	 */
	public boolean isChannel(){
		return this.channelType.equals("EXTERNAL_STUDENT") ||
            this.channelType.equals("EXTERNAL_RESPONSIBLE") ||
            this.channelType.isEmpty() && this.idNotificationChannel > 0;
	}

	/**
	 * isStudentLogin and isEnableSendAudio are not written, so reloading this output sets both to
	 * true. thumbnailURL is always written, possibly as "", so a reload takes the URL branch and
	 * never the thumbnailBytes one. idMedia is 0 when no image was built.
	 */
	public JSONObject save() throws Exception {
		JSONObject contactJSONObject = new JSONObject();

		contactJSONObject.put("id", this.idContact);
		contactJSONObject.put("idStudent", this.idContact);
		contactJSONObject.put("idNotificationChannel", this.idNotificationChannel);
		contactJSONObject.put("idMedia", this.image == null ? 0L : this.image.getIdMedia());

		contactJSONObject.put("isResponsible", this.isResponsible);
		contactJSONObject.put("name", this.name);
		contactJSONObject.put("role", this.role);
		contactJSONObject.put("isMe", this.isMe);
		contactJSONObject.put("unreadNotificationCount", this.unreadNotifications);
		contactJSONObject.put("gender", (this.getGender().equals(Gender.Male) ? genderMale : genderFemale));
		contactJSONObject.put("isClassTeacher", this.isClassTeacher);
		contactJSONObject.put("isPrincipal", this.isPrincipal);
		contactJSONObject.put("isSendEnabled", this.isSendEnabled);

		contactJSONObject.put("name2", this.name2);
		contactJSONObject.put("name3", this.name3);
		contactJSONObject.put("channelType", this.channelType);
		contactJSONObject.put("classCount", this.classCount);
		contactJSONObject.put("subjectCount", this.subjectCount);
		contactJSONObject.put("thumbnailURL", this.thumbnailURL);
		return contactJSONObject;
	}

	/**
	 * Boxes the primitive id; it stays 0 unless a loader set it.
	 */
	public final Long getIdContact() {
		return idContact;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public final String getRole() {
		return role;
	}

	public final void setRole(String value) {
		this.role = value;
	}

	public final Boolean isResponsible() {
		return isResponsible;
	}

	public final Integer getUnreadNotifications() {
		return unreadNotifications;
	}

	public final void setUnreadNotifications(Integer value) {
		this.unreadNotifications = value;
	}

	public final DEImage getImage() {
		return image;
	}

	private void setImage(DEImage value) {
		this.image = value;
	}

	public final Boolean isMe() {
		return isMe;
	}

	public final void setIsMe(Boolean value) {
		this.isMe = value;
	}

	public final Gender getGender() {
		return gender;
	}

	public final void setGender(Gender value) {
		this.gender = value;
	}

	public final Boolean isClassTeacher() {
		return isClassTeacher;
	}

	public final void setClassTeacher(Boolean value) {
		this.isClassTeacher = value;
	}
}
