package com.zalrato.common.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEImageViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;

public class DEImage {

	private final String CLASS_NAME = "DEImage";

	public static final int IMAGE_RESOLUTION_BIG = 2000;
	public static final int IMAGE_RESOLUTION_MEDIUM = 1200;
	public static final int IMAGE_RESOLUTION_SMALL = 800;

	private final String ISO_IMAGE = "ISO-8859-1";

	private DEServiceResponse serviceResponse;

	private String mimeType = "image/jpeg";
	private Uri uri;

	protected Bitmap bitmapImage = null;

	protected String absolutePath = "";

	private long idMedia = 0;
	private String prefix = "";
	private String suffix = "";
	private String mediaStatus;

	private DEServiceStatus serviceStatus;

	private boolean showHighResImage;
	private boolean isChanged = false;

	private boolean isThumbnail = false;

	public static final Integer IMAGE_STATUS_OK = 1;
	public static final Integer IMAGE_STATUS_NONE = 2;
	public static final Integer IMAGE_STATUS_ERROR = 3;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getMediaStatus() {
		return mediaStatus;
	}

	public void setMediaStatus(String mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	public DEImage() {
		serviceStatus = DEServiceStatus.UNKNOWN;
		mediaStatus = "READY";
		showHighResImage = false;
		isChanged = false;
		isThumbnail = false;
	}

	/**
	 * Prepara a imagem a partir de um bitmap
	 */
	public DEImage(Bitmap bitmapImage) {
		this.bitmapImage = bitmapImage;
		serviceStatus = DEServiceStatus.UNKNOWN;
		mediaStatus = "READY";
		showHighResImage = false;
		isChanged = false;
		isThumbnail = false;
	}

	public DEImage(Uri uri) {
		serviceStatus = DEServiceStatus.UNKNOWN;
		mediaStatus = "READY";
		showHighResImage = false;
		this.uri = uri;
	}

	/**
	 * Prepara a imagem a partir de uma string codificada
	 */
	public DEImage(String asciiImage) {
		mimeType = "image/jpeg";
		bitmapImage = null;
		absolutePath = "";
		idMedia = 0;
		prefix = "";
		suffix = "";
		serviceStatus = DEServiceStatus.UNKNOWN;
		mediaStatus = "READY";
		showHighResImage = false;
		isChanged = false;
		isThumbnail = false;

		setImage(asciiImage);
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public boolean isShowHighResImage() {
		return showHighResImage;
	}

	public void setShowHighResImage(boolean showHighResImage) {
		this.showHighResImage = showHighResImage;
	}

	public boolean isThumbnail() {
		return isThumbnail;
	}

	public void setIsThumbnail(boolean thumbnail) {
		isThumbnail = thumbnail;
	}

	/**
	 * Reads the EXIF orientation before decoding, decodes within size x size bounds and rotates. A
	 * positive size also resizes. The source file is deleted only after the bitmap is built, so on
	 * any exception the file stays and null is returned.
	 */
	public static DEImage fromFileName(String fileImage, int size) {
		try {
			DEImage image = new DEImage();
			image.setAbsolutePath(fileImage);
			int orientation = DEFileManager.doResolveBitmapOrientation(image.getAbsolutePath());

			Bitmap bitmap = DEFileManager.doApplyOrientation(
					DEFileManager.doDecodeBitmap(image.getAbsolutePath(), size, size), orientation);

			if (size > 0) {
				bitmap = DEFileManager.doResizeBitmap(bitmap, size);
			}
			File file = new File(fileImage);
			file.delete();
			image.setBitmapImage(bitmap);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public DEImage(byte[] imageBytes) {
		this(BitmapFactory.decodeByteArray(
				imageBytes, 0, imageBytes.length));
	}

	/**
	 * @return mimeType (default image/jpeg)
	 */
	public final String getMimeType() {
		return mimeType;
	}

	/**
	 * Define o mimeType da imagem
	 *
	 * @param mimeType
	 */
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return bitmapImage Bitmap da imagem
	 */
	public final Bitmap getBitmapImage() {
		return bitmapImage;
	}

	/**
	 * limpa imagem
	 */
	public final void clearImage() {
		bitmapImage = null;
	}

	private void recycleNoGC() {
		// The isRecycled check avoids recycling twice, and the status resets even when there was
		// no bitmap.
		if (bitmapImage != null && !bitmapImage.isRecycled()) {
			bitmapImage.recycle();
			bitmapImage = null;
		}
		serviceStatus = DEServiceStatus.UNKNOWN;
	}

	public final void recycle() {
		recycleNoGC();
		System.gc();
	}

	/**
	 * Define o bitmapImage da imagem
	 *
	 * @param bitmapImage
	 */
	public final void setBitmapImage(Bitmap bitmapImage) {
		// A null bitmap resets the status to UNKNOWN and requests a GC.
		this.bitmapImage = bitmapImage;
		if (bitmapImage == null) {
			serviceStatus = DEServiceStatus.UNKNOWN;
			System.gc();
		}
	}

	/**
	 * Converte imagem em string de upload
	 * Related: toByteArray()
	 *
	 * If you want transform bitmap to base string use this method
	 *
	 * @return String
	 *
	 */
	@Override
	public final String toString() {
		byte[] content = toByteArray();
		return content != null ? new String(content, Charset.forName(ISO_IMAGE)) : "";
	}

	/**
	 * Converte imagem em array de bytes
	 * Related: toString()
	 * If you want transform bitmap to byte array to save in file use this method
	 * @return byte[]
	 */
	public byte[] toByteArray() {
		byte[] content = null;
		if (bitmapImage != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Always encodes as JPEG at quality 90, whatever mimeType says. Returns null when
			// there is no bitmap.
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			content = bos.toByteArray();
		}
		return content;
	}

	/**
	 * @param context Contexto em uso
	 * @return Drawable baseado na imagem em uso
	 */
	public final Drawable toDrawable(Context context) {
		return new BitmapDrawable(context.getResources(), bitmapImage);
	}

	/**
	 * Define a imagem a partir de uma string codificada
	 *
	 * @param asciiImage String contendo a imagem codificada convertida para byte[]
	 */
	public final void setImage(String asciiImage) {
		try {
			// An empty string clears the image, and any exception also ends with no bitmap. A null
			// string throws here and takes the same catch path.
			if (asciiImage.isEmpty())
				clearImage();
			else {
				// ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte, so the
				// string carries the raw encoded image bytes unchanged. If decoding fails, the
				// bitmap becomes null and setBitmapImage resets the status.
				byte[] data = asciiImage.getBytes(ISO_IMAGE);
				setBitmapImage(BitmapFactory.decodeByteArray(data, 0, data.length));
			}
		} catch (Exception e) {
			DELogger.log(CLASS_NAME, "setImage", e);
			clearImage();
		}
	}

	/**
	 * @return Absolute (System) file path
	 */
	public final String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * Set Absolute (System) file path
	 * @param absolutePath path
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * Expande a imagem até um tamamnho mínimo definido em width e height
	 * mantendo a proporção da imagem original
	 * @param width
	 * @param height
	 * @return bitmap imagem original ou redimensionada
	 */
	public Bitmap getEnhancedBitmapImage(int width, int height) {
		// Only upscales: a factor of 1 or less returns the held bitmap itself. For example,
		// 400x300 toward 800x800 gives factors 2.0 and 2.667. The larger one wins, giving
		// 1066x800, so both sides reach at least the target. Requires a non-null bitmap.
		Bitmap bitmap = bitmapImage;
		float factor = calculateEnhancedFactor(width, height);
		if (factor > 1) {
			width = (int) (bitmap.getWidth() * factor);
			height = (int) (bitmap.getHeight() * factor);
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	/**
	 * Returns biggest factor to fits image (bitmapImage) in target size (width,height)
	 * @param width (target width)
	 * @param height (target height)
	 * @return float factor
	 */
	private float calculateEnhancedFactor(int width, int height) {
		int originalWidth = bitmapImage.getWidth();
		int originalHeight = bitmapImage.getHeight();

		float factorWidth = width / (float) originalWidth;
		float factorHeight = height / (float) originalHeight;
		// Taking the larger ratio makes the image cover the target rather than fit inside it.
		return factorWidth > factorHeight ? factorWidth : factorHeight;
	}

	/**
	 * @param maxSize Dimensão máxima para ser atendida
	 * @return Bitmap thumbnail
	 */
	public Bitmap getThumbnailBitmapImage(int maxSize) {
		Bitmap bitmap = null;

		if (bitmapImage != null) {
			int width = bitmapImage.getWidth();
			int height = bitmapImage.getHeight();

			// Returns the held instance, not a copy, when it is already small enough, so callers
			// must not recycle the result. Returns null when there is no bitmap.
			if (width <= maxSize && height <= maxSize)
				return bitmapImage;

			int newWidth = maxSize;
			int newHeight = maxSize;

			// Keeps the aspect ratio: 1600x1200 with maxSize 800 gives 800x600.
			if (width > height)
				newHeight = (int) (newHeight * (height / (float) width));
			else
				newWidth = (int) (newWidth * (width / (float) height));

			bitmap = Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);
		}
		return bitmap;
	}

	/**
	 * Converte imagem grande em arredondada (formato quadrado)
	 * Provavelmente, precisará ser convertida para imagem que possa ser salva na memória (PNG ou JPG)
	 * @return Bitmap formato quadrado
	 */
	public Bitmap getRoundedShapeBitmapImage() {
		Bitmap bitmap = null;
		if (bitmapImage != null) {
			int squareWidth;
			int squareHeight;

			// descobre quem é o menor (width or height)
			if (bitmapImage.getWidth() > bitmapImage.getHeight()) {
				squareWidth = bitmapImage.getHeight();
				squareHeight = bitmapImage.getHeight();
			} else {
				squareWidth = bitmapImage.getWidth();
				squareHeight = bitmapImage.getWidth();
			}

			// cria um quadrado
			bitmap = Bitmap.createBitmap(squareWidth, squareHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Path path = new Path();
			// The clip to a circle leaves pixels outside it transparent, which is why ARGB_8888 is
			// used.
			float radius = (float) Math.min(squareWidth, squareHeight) / 2;
			float cx = (float) (squareWidth - 1) / 2;
			float cy = (float) (squareHeight - 1) / 2;
			path.addCircle(cx, cy, radius, Path.Direction.CCW);
			canvas.clipPath(path);

			Bitmap src = bitmapImage;

			int width = src.getWidth();
			int height = src.getHeight();
			int l = 0, t = 0, r = width, b = height;

			// cria um pedaço quadrado da imagem grande
			if (width < height) {
				t = (height - width) / 2;
				b = height - t;
			} else {
				l = (width - height) / 2;
				r = width - l;
			}

			Rect rectangleSrc = new Rect(l, t, r, b);
			Rect rectangleDst = new Rect(0, 0, squareWidth, squareHeight);

			canvas.drawBitmap(src, rectangleSrc, rectangleDst, null);
		}
		return bitmap;
	}

	/**
	 * Retorna um objeto contendo erro ou não
	 *
	 * @return DEServiceResponse
	 */
	public final DEServiceResponse getServiceResponse() {
		return serviceResponse;
	}

	/**
	 * Define status usando um retorno de serviço
	 *
	 * @param value DEServiceResponse contendo status de retorno
	 */
	public final void setServiceResponse(DEServiceResponse value) {
		serviceResponse = value;
	}

	/**
	 * Replaces the held bitmap without recycling the old one, so any caller still holding the
	 * previous instance can keep using it.
	 */
	public final void doResizeImage(int dimension) {
		if (bitmapImage != null) {
			bitmapImage = DEFileManager.doResizeBitmap(bitmapImage, dimension);
		}
	}

	public File getThumbnailFile() {
		if (idMedia > 0) {
			try {
				return DEFileManager.doCreateFileImage(
						prefix.concat(Long.toString(idMedia).concat(suffix.concat("thumbnail"))));
			} catch (Exception e) {
				new DEBug(getClass().getSimpleName(), "getThumbnailFile", e).doReportBug();
			}
		}
		return null;
	}

	/**
	 * @return string like baseName + mediaID + extension (for image: Bitmap_320.png)
	 */
	public String getFileName() {
		return prefix.concat(Long.toString(idMedia).concat(suffix));
	}

	public File getBitmapImageFile() {

		if (idMedia > 0) {
			try {
				return DEFileManager.doCreateFileImage(getFileName());
			} catch (Exception e) {
				new DEBug(getClass().getSimpleName(), "getBitmapImageFile", e).doReportBug();
			}
		}
		return null;
	}

	/**
	 * Get temp file
	 * @param context
	 * @return File temp ou nulo (se não existir ou não se aplicar)
	 */
	public File getBitmapImageFileCache(Context context) {
		if (idMedia > 0) {
			try {
				return DEFileManager.doCreateFileImageCache(context, prefix.concat(Long.toString(idMedia).concat(suffix)));
			} catch (Exception e) {
				new DEBug(getClass().getSimpleName(), "getBitmapImageFileCache", e).doReportBug();
			}
		}
		return null;
	}

	public boolean loadImageIfExists(File file, int baseDimension) {
		if (file != null && file.exists()) {
			try {
				// Decodes within baseDimension bounds, then resizes. Status and path change only
				// on success, and a missing or undecodable file returns false.
				Bitmap bitmap = DEFileManager.doDecodeBitmap(file.getAbsolutePath(), baseDimension, baseDimension);
				if (bitmap != null) {
					this.bitmapImage = DEFileManager.doResizeBitmap(bitmap, baseDimension);
					serviceStatus = DEServiceStatus.COMPLETED;
					this.absolutePath = file.getAbsolutePath();
					return true;
				}
			} catch (Exception e) {
				new DEBug(getClass().getSimpleName(), "loadImageIfExists", e).doReportBug();
			}
		}
		return false;
	}

	public void saveImage() {
		try {
			File file = getBitmapImageFile();

			if (file != null && hasBitmap()) {

				// The path is set before writing so the file reflects where the image now lives.
				setAbsolutePath(file.getAbsolutePath());
				DEFileManager.doWriteImageFile(file, this);

				// Newer platforms copy into the MediaStore, while older ones only notify the media
				// scanner.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
					putInUserFiles(Uri.fromFile(file));
				else
					DEFileManager.notifyMediaFile(file.getAbsolutePath(), getMimeType());

				// The thumbnail is removed once the full image is stored, since loadFromSD prefers
				// the full file.
				deleteThumbnail();
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "saveImage", e).doReportBug();
		}
	}

	public void saveImageThumbnail() {
		try {
			File file = getThumbnailFile();

			if (file != null && hasBitmap()) {
				// Assigns the field directly, so an override of setAbsolutePath is skipped;
				// DEVideo regenerates its thumbnail in that override.
				absolutePath = file.getAbsolutePath();
				DEFileManager.doWriteImageFile(file, this);
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "saveImageThumbnail", e).doReportBug();
		}
	}

	/**
	 * Save image to temporary file (cache)
	 *
	 * @param context Context em uso
	 */
	public void saveImageCache(Context context) {
		try {
			File file = getBitmapImageFileCache(context);
			if (file != null && hasBitmap()) {
				setAbsolutePath(file.getAbsolutePath());
				DEFileManager.doWriteImageFile(file, this);
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "saveImageCache", e).doReportBug();
		}
	}

	/**
	 * Verifica se o arquivo de thumbnail existe
	 *
	 * @return verdadeiro: arquivo de thumbnail existe
	 */
	public Boolean existsImageThumbnail() {
		return getThumbnailFile().exists();
	}

	public Boolean existsImage() {
		File file = getBitmapImageFile();
		return file != null ? file.exists() : false;
	}
	/**
	 * Verifica se o file da imagem específica existe
	 *
	 * @param context Context em uso
	 * @return verdadeiro: file temporário existe
	 */
	public Boolean existsImageCache(Context context) {
		File file = getBitmapImageFileCache(context);
		return file != null ? file.exists() : false;
	}


	/**
	 * Apaga o thumbnail da imagem
	 */
	public void deleteThumbnail() {
		File file = getThumbnailFile();
		if (file.exists()) file.delete();
	}
	public void deleteImage() {
		File file = getBitmapImageFile();
		if (file.exists()) file.delete();
	}

	public void delete() {
		deleteThumbnail();
		deleteImage();
	}

	/**
	 * Apaga copia temporária da imagem original
	 *
	 * @param context Context em uso
	 */
	public void deleteCache(Context context) {
		File file = getBitmapImageFileCache(context);
		if (file.exists()) file.delete();
	}

	public long getIdMedia() {
		return idMedia;
	}

	public void setIdMedia(long value) {
		idMedia = value;
	}

	/**
	 * Pesquisa imagem no sistema de arquivos
	 *
	 * @param idMedia REF to media file
	 * @param baseDimension resolução final da imagem
	 * @return true = se estiver disponível, false = não está no SD
	 */
	public boolean loadFromSD(long idMedia, int baseDimension) {
		// idMedia is stored even when it is not positive. In that case nothing loads and the
		// status is left unchanged.
		this.idMedia = idMedia;
		if (idMedia > 0) {
			setIdMedia(idMedia);
			if (loadFromSD(baseDimension))
				return true;
			else
				setServiceStatus(DEServiceStatus.UNKNOWN);
		}
		return false;
	}

	public boolean thumbnailFromSD() {
		return loadFromSD(96);
	}

	public void convertToRounded() {
		Bitmap original = bitmapImage;
		Bitmap rounded = getRoundedShapeBitmapImage();
		// getRoundedShapeBitmapImage always builds a new bitmap when one exists. When there is
		// none, both are null and nothing is recycled.
		if (rounded != original) {
			bitmapImage = rounded;
			original.recycle();
		}
	}

	public boolean roundedThumbnailFromSD() {
		if (thumbnailFromSD()) {
			convertToRounded();
			return true;
		}
		return false;
	}

	public boolean loadHighResFromSD() {
		return loadImageIfExists(getBitmapImageFile(), IMAGE_RESOLUTION_BIG);
	}

	/**
	 * Extrair nome do arquivo do path remoto
	 * Eliminar extensão
	 * @param filePath
	 * @return FileName
	 */
	public static String fileNamePart(String filePath) {
		try {
			URL url = new URL(filePath);
			String fileName = url.getPath();
			// For a URL whose path is /files/foto.jpg this returns "foto". A name starting with
			// '.' is kept whole, and a malformed URL yields "media".
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			int cut = fileName.lastIndexOf('.');
			return cut > 0 ? fileName.substring(0, cut) : fileName;
		} catch(Exception ignored) {}
		return "media";
	}

	/**
	 * Pesquisa imagem no sistema de arquivos
	 *
	 * @param baseDimension resolução final da imagem
	 * @return true = se estiver disponível, false = não está no SD
	 */
	public boolean loadFromSD(int baseDimension) {
		// Short-circuits: the thumbnail file is tried only when the full image file is missing or
		// fails to decode.
		return loadImageIfExists(getBitmapImageFile(), baseDimension)
				|| loadImageIfExists(getThumbnailFile(), baseDimension);
	}

	/**
	 * Carrega do cache
	 *
	 * @param context Context em uso
	 * @return (Boolean)true caso a imagem exista no cache
	 */
	public boolean loadFromCache(Context context, int baseDimension) {
		return loadImageIfExists(getBitmapImageFileCache(context), baseDimension);
	}

	/**
	 * Copia o arquivo para a área de mídias do usuário (MediaStore)
	 */
	public void putInUserFiles(Uri imageUri) {
		DEFileManager.copyToMediaStore(getFileName(), getMimeType(), imageUri);
	}

	public void showInImageViewer(Activity activity, String authority) {
		try {
			File file = DEFileManager.writeEnabled ? getBitmapImageFile() : null;
			if (file == null) {
				// create temporary operation
				file = new File(activity.getCacheDir(), "tmp.jpg");
				if (file.exists())
					file.delete();
				boolean writeEnabled = DEFileManager.writeEnabled;
				DEFileManager.writeEnabled = true;
				try {
					DEFileManager.doWriteImageFile(file, this);
				} finally {
					DEFileManager.writeEnabled = writeEnabled;
				}
			}
			// The authority must match a FileProvider entry that covers the chosen directory, or
			// this throws and nothing is shown.
			Uri imageUri = FileProvider.getUriForFile(activity, authority, file);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					putInUserFiles(imageUri);
				else
					DEFileManager.notifyMediaFile(file.getPath(), getMimeType());

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(imageUri, getMimeType());
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			} catch (Exception ignore) {
				Intent intent = new Intent(activity, DEImageViewer.class);
				intent.setDataAndType(imageUri, getMimeType());
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final String getSuffix() {
		return suffix;
	}

	public final void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public DEServiceStatus getServiceStatus() {
		return serviceStatus;
	}

	/**
	 * @param status Status do processo de carregamento da imagem
	 */
	public void setServiceStatus(DEServiceStatus status) {
		this.serviceStatus = status;
	}

	public boolean hasBitmap() {
		return bitmapImage != null;
	}

}
