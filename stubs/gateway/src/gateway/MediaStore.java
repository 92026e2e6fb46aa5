// Part of the stand-in for the school's gateway (stubs/gateway): serves the media files it hands out
// (GET media/<name>, from the media folder beside the data file) and keeps uploaded bytes in memory.
package gateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaStore {

    public static final String MEDIA_PATH = "media/";
    public static final String UPLOAD_PATH = "upload";

    private static final class Upload {
        final byte[] bytes;
        final String contentType;

        Upload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final Path mediaDir;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    MediaStore(Path mediaDir) {
        this.mediaDir = mediaDir;
    }

    /**
     * The absolute URL the app downloads a media file from.
     */
    public static String url(String baseAddress, String name) {
        return baseAddress + MEDIA_PATH + name;
    }

    /**
     * Keeps the bytes under the name asked for (the app's doUploadBytes sends their SHA-256), or
     * under a new name, and returns that name: the upload hash later services refer to.
     */
    synchronized String store(byte[] bytes, String contentType, String wantedName) {
        String name = wantedName;
        if (!isPlainName(name)) {
            byte[] id = new byte[12];
            random.nextBytes(id);
            StringBuilder made = new StringBuilder("upload-");
            for (byte b : id)
                made.append(String.format("%02x", b & 0xff));
            name = made.toString();
        }
        String type = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
        uploads.put(name, new Upload(bytes, type));
        return name;
    }

    /**
     * The bytes of an upload by its name (upload hash), or null.
     */
    public synchronized byte[] uploaded(String name) {
        Upload upload = uploads.get(name);
        return upload == null ? null : upload.bytes;
    }

    /**
     * The bytes of a served name (an upload or a file of the media folder), or null.
     */
    byte[] read(String name) throws IOException {
        if (!isPlainName(name))
            return null;
        byte[] uploaded = uploaded(name);
        if (uploaded != null)
            return uploaded;
        Path file = mediaDir.resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    synchronized String contentTypeOf(String name) {
        Upload upload = uploads.get(name);
        return upload != null && !upload.contentType.startsWith("application/octet-stream")
                ? upload.contentType : contentType(name);
    }

    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !name.startsWith(".") && name.matches("[A-Za-z0-9._-]+");
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
