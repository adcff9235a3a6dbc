/*
 * Builds every app file path through dir(), which creates the folder on each call, so callers
 * never need to check that it exists. Saving and deleting go through saveBitmap, save and delete.
 * Those turn a null bitmap, an IOException or a failed delete into a FileStorageException naming
 * the file. The date, pixel, snackbar and bitmap helpers keep no state.
 */
package com.lorvirix.axon.flask.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.lorvirix.axon.flask.exceptions.FileStorageException;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * File, date and view helpers. The app keeps its files under filesDir/lorvirix: the profile
 * thumbnail in profile/, the study logos and consent PDF in configuration/, resource assets in
 * assets/.
 */
public final class AppUtils {

    private static final String THUMBNAIL_FILENAME = "thumbnail.png";
    private static final String CONSENT_FILENAME = "consent.pdf";

    private AppUtils() {
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "lorvirix/" + name);
        // The return value is ignored; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public static File getLocalThumbnailFile(Context context) {
        return new File(dir(context, "profile"), THUMBNAIL_FILENAME);
    }

    public static File getLocalOrgLogo(Context context) {
        return new File(dir(context, "configuration"), "orgLogo.png");
    }

    public static File getLocalStudyLogo(Context context) {
        return new File(dir(context, "configuration"), "studyLogo.png");
    }

    public static File getLocalAsset(Context context, String fileName) {
        return new File(dir(context, "assets"), fileName);
    }

    public static Snackbar createStyledSnackbar(View view, String text, int backgroundColor, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // A zero colour keeps the snackbar's default background.
        if (backgroundColor != 0) {
            snackbar.getView().setBackgroundColor(backgroundColor);
        }
        return snackbar;
    }

    /**
     * Turns a server date ("yyyy-MM-dd") into the device's date format; null stays null and an
     * unreadable date is returned as it came.
     */
    public static String reformatDateForClient(Context context, String date) {
        if (date == null) {
            return null;
        }
        try {
            // The server pattern is parsed with Locale.US, so reading it doesn't depend on the
            // device locale; only the output follows the device's date format.
            return DateFormat.getDateFormat(context).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by the display density: 16 dp is 32 px on a screen of density 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Decodes the image scaled down, keeping its aspect ratio, to fit within maxWidth x maxHeight.
     */
    public static Bitmap resizeBitmap(File image, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // A missing or undecodable file gives null, which the caller receives as is.
        if (bitmap == null) {
            return null;
        }
        // The scale is capped at 1, so small images are never enlarged. For example, 4000x3000
        // fitted into 1000x1000 gives min(0.25, 0.333) = 0.25, so the result is 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void saveThumbnailToDevice(Context context, Bitmap bitmap) throws FileStorageException {
        saveBitmap(getLocalThumbnailFile(context), bitmap);
    }

    public static void deleteThumbnailFromDevice(Context context) throws FileStorageException {
        delete(getLocalThumbnailFile(context));
    }

    public static void deleteConsentPDF(Context context) throws FileStorageException {
        delete(new File(dir(context, "configuration"), CONSENT_FILENAME));
    }

    public static void deleteConfigurationFile(Context context, String fileName) throws FileStorageException {
        delete(new File(dir(context, "configuration"), fileName));
    }

    public static void saveLogoToDevice(Context context, String fileName, Bitmap bitmap) throws FileStorageException {
        saveBitmap(new File(dir(context, "configuration"), fileName), bitmap);
    }

    public static void savePdfToDevice(Context context, String fileName, InputStream inputStream) throws FileStorageException {
        save(new File(dir(context, "configuration"), fileName), inputStream);
    }

    public static void saveAssetToDevice(Context context, String fileName, InputStream inputStream) throws FileStorageException {
        save(getLocalAsset(context, fileName), inputStream);
    }

    private static void saveBitmap(File file, Bitmap bitmap) throws FileStorageException {
        if (bitmap == null) {
            // A null bitmap fails before any file is touched.
            throw new FileStorageException("No image to save as " + file.getName());
        }
        try {
            AxonUtils.saveBitmapFile(file.getParent(), file.getName(), bitmap);
        } catch (IOException e) {
            throw new FileStorageException("Cannot save " + file.getName(), e);
        }
    }

    private static void save(File file, InputStream inputStream) throws FileStorageException {
        // try-with-resources closes the caller's stream whether the save succeeds or fails, so
        // callers must not use it afterwards.
        try (InputStream in = inputStream) {
            // The argument order differs from saveBitmapFile: the name comes first and the parent
            // folder last.
            AxonUtils.saveInputStreamAsFile(file.getName(), in, file.getParent());
        } catch (IOException e) {
            throw new FileStorageException("Cannot save " + file.getName(), e);
        }
    }

    private static void delete(File file) throws FileStorageException {
        // A file that doesn't exist counts as deleted; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw new FileStorageException("Cannot delete " + file.getName());
        }
    }
}
