/*
 * Keeps one school image on storage by giving every DEImage it handles the same fixed id and
 * prefix, so deleting, checking, saving and loading all act on the same stored file. Loading falls
 * back to a bundled drawable when no stored copy can be read, and that fallback is not saved.
 */
package com.zalrato.parents.controlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrato.common.file.DEImage;
import com.zalrato.parents.R;

public class DESchoolImageHelper {

	public static final int SCHOOL_IMAGE_ID = 1;
	private static final String IMAGE_PREFIX = "school";
	
	
	public static void deleteImage(){
		DEImage image = new DEImage();
		image.setIdMedia((long)SCHOOL_IMAGE_ID);
		image.setPrefix(IMAGE_PREFIX);
		image.deleteImage();
	}
	
	public static boolean imageFileExists(){
		DEImage image = new DEImage();
		image.setIdMedia((long)SCHOOL_IMAGE_ID);
		image.setPrefix(IMAGE_PREFIX);
		return image.getBitmapImageFile().exists();
	}
	
	public static void saveImage(DEImage image){

		// The caller's image is changed in place: its own id and prefix are overwritten before
		// saving.
		image.setIdMedia((long)SCHOOL_IMAGE_ID);
		image.setPrefix(IMAGE_PREFIX);
		image.saveImage();
	}
	
	public static DEImage loadImage(Context context){
		DEImage image = new DEImage();
		image.setIdMedia((long)SCHOOL_IMAGE_ID);
		image.setPrefix(IMAGE_PREFIX);
		
		if(image.loadFromSD(DEImage.IMAGE_RESOLUTION_BIG)){
			return image;
		}else{
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_school);
			return new DEImage(bitmap);
		}
	}
}
