/*
 * Static helpers for app media. They choose storage folders from a MIME type, make file handles,
 * decode, rotate and shrink bitmaps, write image bytes, and copy files into the gallery.
 * doCreateFileImage, notifyMediaFile and copyToMediaStore depend on the static context set by
 * setContext: without it, the first throws and the other two do nothing. Gallery copies run one at
 * a time on a single background thread. writeEnabled, set at class load and by hasPermission,
 * gates image writes.
 */
package com.zalrato.common.file;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App files live in app-specific storage (getExternalFilesDir, or getFilesDir when there is no
 * external storage) under Pictures, Movies or Documents; images and videos of the current school
 * go into a sub-folder named after its school hash. These folders and the cache folder are
 * the ones res/xml/file_paths.xml exposes through the FileProvider. Gallery copies go to the
 * MediaStore under Pictures/&lt;app name&gt; or Movies/&lt;app name&gt;.
 */
public final class DEFileManager {

    /**
     * Preference key read by copyToMediaStore, where an absent value counts as enabled.
     */
    private static final String PREF_ENABLE_SAVE_IN_GALLERY = "ENABLE_SAVE_IN_GALLERY";

    private static final int REQUEST_STORAGE_PERMISSION = 132;
    private static final String LOG_FILE_NAME = "zalrato.log";

    /**
     * When false, doWriteImageFile writes nothing.
     */
    public static boolean writeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Application context from setContext, read by getMediaDir, notifyMediaFile and
     * copyToMediaStore. It is null until setContext receives a non-null context.
     */
    private static Context context;
    /**
     * A single worker, so gallery copies run in submission order. Each copy's duplicate check runs
     * after earlier copies have finished.
     */
    private static final ExecutorService mediaStoreExecutor = Executors.newSingleThreadExecutor();

    private DEFileManager() {
    }

    public static void setContext(Context newContext) {
        if (newContext != null) {
            // Stores the application context so this static field does not keep an Activity alive.
            Context applicationContext = newContext.getApplicationContext();
            context = applicationContext != null ? applicationContext : newContext;
        }
    }

    public static void resetLog(Context context) throws Exception {
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        // A missing log file is fine. Only a file that exists but cannot be deleted throws.
        if (logFile.exists() && !logFile.delete()) {
            throw new Exception("Cannot delete " + logFile.getAbsolutePath());
        }
    }

    public static boolean hasPermission(Activity activity) {
        // From Android 10 on, app-specific storage needs no runtime permission, so it counts as
        // granted. Below that, WRITE_EXTERNAL_STORAGE must already be granted.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Only ever turns writeEnabled on. A failed check leaves the earlier value in place.
        if (granted) {
            writeEnabled = true;
        }
        return granted;
    }

    public static void requestPermission(Activity activity) {
        // Nothing is requested from Android 10 on. Otherwise the answer reaches the Activity's
        // onRequestPermissionsResult with request code 132.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Deletes the app's files under envDir (e.g. Environment.DIRECTORY_PICTURES) and, from
     * Android 10 on, the gallery copies this app made there.
     */
    public static void clearMedia(Context context, String envDir) {
        try {
            // Empties the folder, which stays in place. getStorageDir creates it if it was absent.
            deleteContents(getStorageDir(context, envDir));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Deletes MediaStore rows whose RELATIVE_PATH equals the app's gallery folder, for
                // example Pictures/<app name>/. Rows in deeper sub-folders do not match the
                // equality test.
                context.getContentResolver().delete(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                        new String[]{getGalleryRelativePath(context, envDir)});
            }
        } catch (Exception e) {
            new DEBug("DEFileManager", "clearMedia", e).doReportBug();
        }
    }

    /**
     * The file is not created, so exists() tells whether it was downloaded before.
     */
    public static File doCreateDownloadFile(Context context, String name, String mimeType) {
        // Folder chosen by MIME type: images and a null type go to Pictures, videos to Movies,
        // anything else to Documents. No school sub-folder is used here.
        return new File(getStorageDir(context, getEnvironmentDir(mimeType)), name);
    }

    public static File doCreateFileImage(String name) {
        // The type is guessed from the extension, so photo.png lands in Pictures. An unrecognized
        // extension gives null, which also maps to Pictures.
        return new File(getMediaDir(getEnvironmentDir(URLConnection.guessContentTypeFromName(name))), name);
    }

    /**
     * A new empty file for a camera picture.
     */
    public static File doCreateFileImage() throws IOException {
        // createTempFile inserts a unique part before .jpg, so two pictures in the same
        // millisecond still get different files. It creates the empty file on disk.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg",
                getMediaDir(Environment.DIRECTORY_PICTURES));
    }

    public static File doCreateFileImageCache(Context context, String name) {
        // Only a handle in the cache folder; nothing is written or created.
        return new File(context.getCacheDir(), name);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the bitmap at least width x
     * height; a non-positive size decodes at full size. Returns null when the file cannot be decoded.
     */
    public static Bitmap doDecodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // Doubles while the next step still covers the target. A 4000x3000 file for 1000x700
            // reaches 2 (2000x1500), then 4 (1000x750), and stops before 8 (500 < 1000), so it
            // decodes at 1000x750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap doDecodeBitmap(String path) {
        return doDecodeBitmap(path, 0, 0);
    }

    /**
     * @return the clockwise rotation in degrees (0, 90, 180 or 270) stored in the file's EXIF data
     */
    public static int doResolveBitmapOrientation(String path) throws IOException {
        // Only the three pure rotations are recognized. A missing tag, and flipped or transposed
        // orientations, all give 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @param degrees as returned by doResolveBitmapOrientation
     */
    public static Bitmap doApplyOrientation(Bitmap bitmap, int degrees) {
        // 0 and any multiple of 360 return the same bitmap object unchanged.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Makes a new bitmap sized to the rotated bounds, so 90 degrees turns 4000x3000 into
        // 3000x4000. The input bitmap is left to the caller.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales down, keeping the aspect ratio, so that neither side exceeds maxDimension; a bitmap
     * that already fits is returned as is.
     */
    public static Bitmap doResizeBitmap(Bitmap bitmap, int maxDimension) {
        if (bitmap == null || maxDimension <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxDimension && height <= maxDimension) {
            return bitmap;
        }
        // With 4000x3000 and maxDimension 1000, the factor 0.25 gives 1000x750. Math.max(1, ...)
        // keeps a very thin image from rounding a side to 0.
        float factor = maxDimension / (float) Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * factor)),
                Math.max(1, Math.round(height * factor)), true);
    }

    public static void doWriteImageFile(File file, DEImage image) throws Exception {
        // writeEnabled starts true from Android 10 on and is set by hasPermission. While it is
        // false, the call returns without writing or raising an error.
        if (!writeEnabled) {
            return;
        }
        byte[] content = image.toByteArray();
        if (content == null) {
            return;
        }
        File dir = file.getParentFile();
        // Creates the parent on demand, for example the school sub-folder. If it cannot be made,
        // the method throws before any file is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("Cannot create " + dir.getAbsolutePath());
        }
        // FileOutputStream truncates an existing file, so earlier content is replaced.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    public static void notifyMediaFile(String path, String mimeType) {
        if (context != null) {
            // Asks the media scanner to index the path so gallery apps see it. No completion
            // callback is registered.
            MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
        }
    }

    /**
     * From Android 10 on, copies src into the gallery, in the background, unless the user turned
     * the ENABLE_SAVE_IN_GALLERY preference off or a copy with that name is already there.
     */
    public static void copyToMediaStore(final String name, final String mimeType, final Uri src) {
        // Read once on the calling thread, so the queued task uses the context as it was at
        // submission.
        final Context appContext = context;
        // The preference defaults to true, so only an explicit false turns gallery copies off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || appContext == null || src == null
                || !DEUserPreferences.getBoolean(appContext, PREF_ENABLE_SAVE_IN_GALLERY, true)) {
            return;
        }
        // The copy runs later on the worker thread. Its failures cannot reach the caller and are
        // only reported.
        mediaStoreExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doCopyToMediaStore(appContext, name, mimeType, src);
                } catch (Exception e) {
                    new DEBug("DEFileManager", "copyToMediaStore", e).doReportBug();
                }
            }
        });
    }

    private static void doCopyToMediaStore(Context context, String name, String mimeType, Uri src) throws Exception {
        // Any type that is not video, including null, goes to the image collection under Pictures.
        boolean isVideo = mimeType != null && mimeType.startsWith("video/");
        Uri collection = isVideo
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativePath = getGalleryRelativePath(context, isVideo ? Environment.DIRECTORY_MOVIES
                : Environment.DIRECTORY_PICTURES);
        String displayName = name;
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // An extension is added only to names without a dot. For example, photo with image/jpeg
        // becomes photo.jpg, while report.v2 keeps its name.
        if (extension != null && !name.contains(".")) {
            displayName = name + "." + extension;
        }
        ContentResolver resolver = context.getContentResolver();

        // Looks for an item with the same display name in the same folder. A match ends the copy
        // and leaves the existing item untouched.
        Cursor existing = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                new String[]{displayName, relativePath}, null);
        if (existing != null) {
            try {
                if (existing.moveToFirst()) {
                    return;
                }
            } finally {
                existing.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 keeps the new item hidden from other apps until its bytes are written and
        // the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = resolver.insert(collection, values);
        if (item == null) {
            throw new Exception("MediaStore refused " + displayName);
        }
        try {
            // openInputStream or openOutputStream may give null. copy then throws, and the catch
            // below removes the half-made item.
            InputStream in = resolver.openInputStream(src);
            OutputStream out = null;
            try {
                out = resolver.openOutputStream(item);
                copy(in, out);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            // Reuses values for a single update that clears IS_PENDING and publishes the item.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, values, null, null);
        } catch (Exception e) {
            // Any failure after the insert deletes the pending item so no empty entry remains,
            // then rethrows for copyToMediaStore to report.
            resolver.delete(item, null, null);
            throw e;
        }
    }

    /**
     * @return the file's bytes, or null when it cannot be read
     */
    public static byte[] getFileContents(String path) {
        // Reads the whole file into memory. Open, read and close failures are all reported and
        // give null.
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            new DEBug("DEFileManager", "getFileContents", e).doReportBug();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        if (in == null || out == null) {
            throw new Exception("Stream not available");
        }
        // Copies in 8 KiB chunks until read returns -1 at end of stream. Nothing is flushed or
        // closed here; the callers close the streams.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static String getEnvironmentDir(String mimeType) {
        if (mimeType == null || mimeType.startsWith("image/")) {
            return Environment.DIRECTORY_PICTURES;
        }
        if (mimeType.startsWith("video/")) {
            return Environment.DIRECTORY_MOVIES;
        }
        return Environment.DIRECTORY_DOCUMENTS;
    }

    private static File getStorageDir(Context context, String envDir) {
        // getExternalFilesDir gives null when shared storage is unavailable. The internal files
        // folder is then used with the same sub-folder name.
        File dir = context.getExternalFilesDir(envDir);
        if (dir == null) {
            dir = new File(context.getFilesDir(), envDir);
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getMediaDir(String envDir) {
        if (context == null) {
            throw new IllegalStateException("DEFileManager.setContext was not called");
        }
        File dir = getStorageDir(context, envDir);
        // With no stored school hash, files go straight into the type folder.
        String schoolHash = DEUserPreferences.getSchoolHash(context);
        if (schoolHash != null && !schoolHash.isEmpty()) {
            dir = new File(dir, schoolHash);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    private static void deleteContents(File dir) {
        // listFiles gives null when dir is not a readable folder, which also ends the recursion.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Sub-folders are emptied first, because File.delete removes only empty folders.
                // Failed deletions are ignored.
                deleteContents(file);
            }
            file.delete();
        }
    }

    private static String getGalleryRelativePath(Context context, String envDir) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Characters not allowed in file names become _, so an app label A/B gives Pictures/A_B/.
        // The copy and clearMedia both build the path here, so their values match.
        return envDir + "/" + appName.replaceAll("[\\\\/:*?\"<>|]", "_") + "/";
    }
}
