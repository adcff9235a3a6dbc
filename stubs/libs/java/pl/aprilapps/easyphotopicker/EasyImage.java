// Stand-in for EasyImage (pl.aprilapps:easyimage, not served by any registry here): only the members this app calls.
// The chooser offers the gallery and the camera. A picked image is copied into <cache>/<images folder>. For the camera
// an empty file is made there first, which lastlyTakenButCanceledPhoto names; the camera's photo (the bitmap it
// returns, as no FileProvider is declared for it here) is written into it.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EasyImage {
    private static final int REQ_SOURCE_CHOOSER = 7459;
    private static final String KEY_FOLDER = "folder_name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PHOTO = "last_photo";

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static class Configuration {
        private final Context context;

        private Configuration(Context context) {
            this.context = context;
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs(context).edit().putString(KEY_FOLDER, folderName).apply();
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.requireContext();
        File photo = newImageFile(context);
        try {
            photo.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putInt(KEY_TYPE, type).putString(KEY_PHOTO, photo.getPath()).apply();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        fragment.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        ImageSource source = data == null || data.getData() == null ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File image;
            if (source == ImageSource.CAMERA) {
                image = lastlyTakenButCanceledPhoto(activity);
                // Without MediaStore.EXTRA_OUTPUT on the camera intent, Android's camera returns
                // only a small thumbnail bitmap in the "data" extra, so the JPEG written here is
                // thumbnail-sized, unlike EasyImage, which has the camera write the full photo
                // into its file.
                Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                if (image == null || photo == null) {
                    throw new IOException("The camera returned no photo");
                }
                try (OutputStream out = new FileOutputStream(image)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                prefs(activity).edit().remove(KEY_PHOTO).apply();
            } else {
                image = newImageFile(activity);
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(image)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            callbacks.onImagePicked(image, source, type);
        } catch (IOException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        return path == null ? null : new File(path);
    }

    private static File newImageFile(Context context) {
        File folder = new File(context.getCacheDir(), prefs(context).getString(KEY_FOLDER, "EasyImage"));
        folder.mkdirs();
        return new File(folder, UUID.randomUUID() + ".jpg");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }
}
