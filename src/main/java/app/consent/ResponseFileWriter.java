/*
 * Saves downloaded text and bitmaps as private files in the app's files directory. Each file is
 * named by fileNameFor from its source URL, so the same URL always maps to the same file. Both
 * save methods return that name on success and return null on null input or a failed write,
 * logging the failure.
 */
package app.consent;

import android.content.Context;
import android.graphics.Bitmap;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes downloaded texts and images into the app's files directory.
 */
public class ResponseFileWriter {

    public final Context context;

    public ResponseFileWriter(Context context) {
        this.context = context;
    }

    /**
     * File name for a URL: the URL without its scheme, every character other than letters, digits,
     * '.', '_' and '-' turned into '_', keeping the last 120 characters.
     */
    public static String fileNameFor(String url) {
        // Example: a URL with scheme "https" and the rest "a/b?c=1" gives "a_b_c_1". URLs that
        // differ only in replaced characters share one name, so a later save replaces the earlier
        // file.
        String name = url.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the tail, so a 150-character name loses its first 30 characters and the end of the
        // path survives.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    /**
     * @return the saved file name, or null when the text is null or could not be written
     */
    public String saveText(String text, String url) {
        if (text == null) {
            return null;
        }
        String name = fileNameFor(url);
        // MODE_PRIVATE overwrites an existing file of that name, and try-with-resources closes the
        // stream on every path, including the encoding exception, which is an IOException.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
            return name;
        } catch (IOException e) {
            OTLogger.f("ResponseFileWriter", "text not saved: " + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the image as PNG.
     *
     * @return the saved file name, or null when the bitmap is null or could not be written
     */
    public String saveImage(Bitmap image, String url) {
        if (image == null) {
            return null;
        }
        String name = fileNameFor(url);
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality 100 is ignored; a false result from compress gives
            // null.
            return image.compress(Bitmap.CompressFormat.PNG, 100, out) ? name : null;
        } catch (IOException e) {
            OTLogger.f("ResponseFileWriter", "image not saved: " + e.getMessage());
            return null;
        }
    }
}
