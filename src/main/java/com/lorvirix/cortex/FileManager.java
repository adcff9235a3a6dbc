/*
 * Resolves and empties the per-user cache folder, looking up the current user from the session
 * through Koin on each call, so the folder follows whoever is logged in at that moment. Instances
 * are made only through Builder, which holds the Context.
 */
package com.lorvirix.cortex;

import android.content.Context;

import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.Account;

import java.io.File;

import org.koin.java.KoinJavaComponent;

/**
 * The folder that holds the current user's cached files: one folder per account id (or
 * "anonymous" while nobody is logged in) under the app's files folder.
 */
public class FileManager {

    private final Context context;

    private FileManager(Context context) {
        this.context = context;
    }

    public File currentUserPath(boolean useExternalStorage) {
        Account user = KoinJavaComponent.get(SessionInfo.class).getCurrentUser();
        File root = useExternalStorage ? context.getExternalFilesDir(null) : context.getFilesDir();
        File folder = new File(root, user == null ? "anonymous" : user.getId().stringRepresentation());
        // mkdirs runs on every call so callers get a folder that exists; its result is not
        // checked.
        folder.mkdirs();
        return folder;
    }

    public void deleteCurrentUserDiskCache(boolean useExternalStorage) {
        File[] files = currentUserPath(useExternalStorage).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct children are removed; a subfolder that still holds files stays,
                // since File.delete does not remove a non-empty folder, and each result is
                // ignored.
                file.delete();
            }
        }
    }

    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder context(Context context) {
            return new Builder(context);
        }

        public FileManager build() {
            return new FileManager(context);
        }
    }
}
