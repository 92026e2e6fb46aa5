/*
 * Holds a post author's identity, role, gender and avatar, read from and written to the author
 * keys embedded in a post JSON object. putImageInView shows the downloaded avatar once it is
 * ready; until then it shows a bundled avatar chosen by role, principal flag and gender.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;

import org.json.JSONObject;

public class DEPostAuthor {
	
	int idAuthor;
	int idMediaContent;
	String name;
	String role;
	String type;
	String gender;
	DEImage image = new DEImage();
	String thumbnailURL;
	/**
	 * Boxed; read from authorIsPrincipal and used to choose the fallback avatar for the
	 * "Profissional" role.
	 */
	Boolean isPrincipal;

	public void setIdAuthor(int value) {
		this.idAuthor = value;
	}
	public void setIdMediaContent(int value) {
		this.idMediaContent = value;
	}

	public int getIdAuthor() {
		return this.idAuthor;
	}
	public int getIdMediaContent() {
		return this.idMediaContent;
	}
	public DEImage getImage() {
		return this.image;
	}
    public String getGender() {
        return this.gender;
    }
    
    public void setGender(String value) {
    	this.gender = value;
    }
	public void setImage(DEImage value) {
		this.image = value;
	}
	public String getName() {
		return this.name;
	}
	public void setName(String value) {
		this.name = value;
	}
	public String getRole() {
		return this.role;
	}
	public void setRole(String value) {
		this.role = value;
	}
	public String getType() {
		return this.type;
	}
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * The avatar media id falls back to authorIdMediaBytes only when authorAvatarIdMediaContent is
	 * 0 and that key exists. With a positive id, a stored copy under the "postAuthor" prefix is
	 * loaded from storage.
	 */
	public void loadFromPost(JSONObject jsonObject) throws Exception {
		JSONSafe jsonSafe = new JSONSafe(jsonObject);
		this.idAuthor = jsonSafe.getInt("idAuthor");
		this.name = jsonSafe.getString("authorName");
		this.role = jsonSafe.getString("authorRole");
		this.gender = jsonSafe.getString("authorGender");
		this.type = jsonSafe.getString("authorType");
		this.isPrincipal = jsonSafe.getBoolean("authorIsPrincipal");
		this.idMediaContent = jsonSafe.getInt("authorAvatarIdMediaContent");
		if (this.idMediaContent == 0 && jsonSafe.has("authorIdMediaBytes")) {
			this.idMediaContent = jsonSafe.getInt("authorIdMediaBytes");
		}
		this.thumbnailURL = jsonSafe.getString("authorThumbnailURL");
		if (this.idMediaContent > 0) {
			this.image.setPrefix("postAuthor");
			this.image.setIdMedia(this.idMediaContent);
			this.image.loadFromSD(120);	
		}
	}

	/**
	 * Writes the same keys loadFromPost reads, except authorIdMediaBytes; the resolved media id
	 * goes under authorAvatarIdMediaContent.
	 */
	public void saveToPost(JSONObject jsonObject) throws Exception {
		jsonObject.put("idAuthor", this.idAuthor);
		jsonObject.put("authorName", this.name);
		jsonObject.put("authorRole", this.role);
		jsonObject.put("authorGender", this.gender);
		jsonObject.put("authorType", this.type);
		jsonObject.put("authorIsPrincipal", this.isPrincipal);
		jsonObject.put("authorAvatarIdMediaContent", this.idMediaContent);
		jsonObject.put("authorThumbnailURL", this.thumbnailURL);
	}


	public void putImageInView(ImageView imageView) {
    	// A download starts at most once. It needs a positive media id, UNKNOWN status and a
    	// non-empty thumbnail URL, and status becomes EXCECUTING before doExecute so that later
    	// calls skip this block.
    	if (this.idMediaContent > 0 && this.image.getServiceStatus() == DEServiceStatus.UNKNOWN && ! this.thumbnailURL.isEmpty()) {
        	DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet((Activity)imageView.getContext(), this.image, this.thumbnailURL);
        	serviceCaller.setTag(this);
        	this.image.setServiceStatus(DEServiceStatus.EXCECUTING);
        	serviceCaller.doExecute();
    	}
		if (this.image.getServiceStatus() == DEServiceStatus.COMPLETED) {
			imageView.setImageBitmap(this.image.getRoundedShapeBitmapImage());
		} else {
			// Until the avatar is COMPLETED, a rounded bundled drawable is shown. Gender "M" picks
			// the first drawable of each pair and any other value picks the second. "Profissional"
			// splits further on isPrincipal, "Responsável" has its own pair, and any other role
			// uses the remaining pair.
			DEImage image = null;
			if (this.role.equals("Profissional")) {
				if (this.isPrincipal) {
					image = new DEImage(BitmapFactory.decodeResource(imageView.getContext().getResources(), this.gender.equals("M") ? R.drawable.avatar_diretor : R.drawable.avatar_diretora));
				} else {
					image = new DEImage(BitmapFactory.decodeResource(imageView.getContext().getResources(), this.gender.equals("M") ? R.drawable.avatar_professor : R.drawable.avatar_professora));
				}
			} else if (this.role.equals("Responsável")) {
				image = new DEImage(BitmapFactory.decodeResource(imageView.getContext().getResources(), this.gender.equals("M") ? R.drawable.avatar_pai : R.drawable.avatar_mae));
			} else {
				image = new DEImage(BitmapFactory.decodeResource(imageView.getContext().getResources(), this.gender.equals("M") ? R.drawable.avatar_menino : R.drawable.avatar_menina));
			}
			imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
		}
	}
}
