/*
 * Keeps the org bundle cached on disk in appFilesDir and decides whether to reuse that copy or
 * fetch a new one. bundleWithCallback compares the session's bundle version with the stored
 * version string. If they differ, it downloads through GetOrgBundleCommand, saves the JSON and
 * version in the background, and returns a Bundle. Otherwise it parses the stored file on an
 * AsyncTask and, if that yields nothing, deletes both files and downloads. The bundle JSON and its
 * version live in two files that are always deleted together.
 */
package com.lorvirix.cortex.model.bundle;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand;
import com.lorvirix.cortex.callbacks.BundleLoaderCallback;
import com.lorvirix.cortex.callbacks.ObjectCallback;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.CortexParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.koin.java.KoinJavaComponent;

public class BundleManager {

    public final SessionInfo sessionInfo;
    public final GetOrgBundleCommand orgBundleCommand;
    public final File appFilesDir;

    /**
     * Set only after a successful download. A bundle read from disk goes to the callback but is
     * not stored here, so this stays null until a download succeeds.
     */
    public Bundle localBundle;

    public static final String kLatestBundleFilename = "lbfn";
    /**
     * The version string is kept in its own file and compared byte for byte as text with the
     * session version.
     */
    public static final String kLatestBundleVersionFile = "lbet";

    public BundleManager( SessionInfo sessionInfo, GetOrgBundleCommand orgBundleCommand, File appFilesDir ) {

        this.sessionInfo = sessionInfo;
        this.orgBundleCommand = orgBundleCommand;
        this.appFilesDir = appFilesDir;
    }

    /**
     * If the session version is null or empty, the stored file is tried. If that file is also
     * missing, downloadBundle receives the null version and the callback gets (null, null).
     */
    public void bundleWithCallback(final @NonNull BundleLoaderCallback callback) {

        final String bundleVersion = sessionInfo.getBundleVersion();

        if (shouldDownloadBundleWithVersion(bundleVersion)) {

            downloadBundle(bundleVersion, callback);

        } else {
            // This lambda runs on the AsyncTask background thread, so the callback and any
            // fallback download start off the main thread.
            loadLocalBundle(bundle -> {
                if (bundle != null) {
                    callback.call(bundle, null);
                } else {

                    // Clearing both files first means a stale version file cannot match on a later
                    // call.
                    deleteAnyStoredBundleAndVersion();
                    downloadBundle(bundleVersion, callback);
                }
            });
        }
    }

    private boolean shouldDownloadBundleWithVersion(final String bundleVersion) {
        // Download when no version is stored, it can't be read, or it differs from the given one.
        if (bundleVersion == null || bundleVersion.length() == 0) {
            // A missing or empty session version never triggers a download here.
            return false;
        }

        final File bundleVersionFile = new File(appFilesDir, kLatestBundleVersionFile);

        if (!bundleVersionFile.exists()) {
            return true;
        }

        boolean versionEqual;

        try (FileInputStream bundleVersionFileInputStream = new FileInputStream(bundleVersionFile)) {

            StringBuilder stringBuilder = new StringBuilder( "" );

            byte[] buffer = new byte[256];
            int read;

            while ( ( read = bundleVersionFileInputStream.read( buffer ) ) != -1 ) {
                stringBuilder.append( new String( buffer, 0, read ) );
            }

            // Example: a stored "7" against a session "8" gives versionEqual false, so the method
            // returns true and a download happens.
            versionEqual = stringBuilder.toString().equals(bundleVersion);

        } catch ( IOException ioException ) {
            ioException.printStackTrace();
            // An unreadable version file is treated as out of date.
            return true;
        }

        return !versionEqual;
    }

    /**
     * The write is fire-and-forget, and the download callback does not wait for it. The version
     * file is written only after the bundle JSON is written without error, so an IOException in
     * that first step leaves the version file unchanged.
     */
    private void storeLastBundleAttributes(final String bundleVersion, final JsonElement bundleAttributes) {
        if (bundleVersion == null || bundleAttributes == null) {
            return;
        }

        final File file = bundlePath();

        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params ) {

                try {
                    Gson gson = new Gson();
                    if ( !file.exists()) {
                        file.createNewFile();
                    }

                    // FileWriter truncates any existing bundle file before Gson writes the new
                    // JSON.
                    try (JsonWriter jsonWriter = new JsonWriter(new FileWriter(file))) {
                        gson.toJson(bundleAttributes, jsonWriter);
                    }

                    File bundleVersionFile = new File(appFilesDir, kLatestBundleVersionFile);

                    try (FileOutputStream bundleVersionOutputStream = new FileOutputStream(bundleVersionFile)) {
                        bundleVersionOutputStream.write(bundleVersion.getBytes());
                    }

                } catch ( IOException ioException ) {
                    ioException.printStackTrace();
                }

                return null;
            }

        }.execute();
    }

    private void downloadBundle(final String bundleVersion, final BundleLoaderCallback callback) {
        // With a null version or callback, nothing is requested; a given callback gets no bundle.
        if (bundleVersion == null || callback == null) {
            if (callback != null) {
                callback.call( null, null );
            }
            return;
        }

        // Success requires both no fault and a non-null object. Anything else is passed on as
        // (null, fault), which can be (null, null).
        orgBundleCommand.execute(bundleVersion, ( object, fault ) -> {
            if (fault == null && object != null) {

                storeLastBundleAttributes( bundleVersion, object );

                // The parser is resolved from the Koin container each time a Bundle is built.
                localBundle = new Bundle( object, sessionInfo.getCurrentOrg(), KoinJavaComponent.get( CortexParser.class ) );

                callback.call( localBundle, null );

            } else {

                callback.call( null, fault );
            }
        } );
    }

    /**
     * Reports null when the file is missing, parses to a non-object, or throws one of the caught
     * exceptions. Otherwise it reports the parsed Bundle. Every report is made on the background
     * thread.
     */
    private void loadLocalBundle(@NonNull final ObjectCallback<Bundle> callback) {

        final File file = bundlePath();

        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params ) {

                Gson gson = new Gson();

                if ( !file.exists() ) {
                    callback.call( null );
                    return null;
                }

                JsonReader reader = null;

                try {
                    reader = new JsonReader( new FileReader( file ) );
                    // Gson returns null for an empty file, which the check below handles.
                    JsonElement bundleJson = gson.fromJson( reader, JsonElement.class );

                    // A null, JsonNull or non-object result counts as no bundle and is removed
                    // together with its version.
                    if (bundleJson == null || bundleJson instanceof JsonNull || !bundleJson.isJsonObject()) {

                        deleteAnyStoredBundleAndVersion();
                        callback.call( null );
                        return null;
                    }

                    JsonObject bundleJsonObject = bundleJson.getAsJsonObject();

                    Bundle b = new Bundle( bundleJsonObject, sessionInfo.getCurrentOrg(), KoinJavaComponent.get( CortexParser.class ) );
                    callback.call( b );

                } catch ( FileNotFoundException | JsonIOException | JsonSyntaxException ioException ) {

                    ioException.printStackTrace();

                    // A corrupt file is removed together with its version, so the next call falls
                    // through to a download.
                    deleteAnyStoredBundleAndVersion();

                    callback.call( null );

                } finally {

                    // Closing the JsonReader also closes the underlying FileReader.
                    if ( null != reader ) {

                        try {
                            reader.close();
                        } catch( IOException ioException ) {
                            ioException.printStackTrace();
                        }
                    }
                }

                return null;
            }

        }.execute();
    }

    private File bundlePath() {
        return new File(appFilesDir, kLatestBundleFilename);
    }

    /**
     * The results of delete are ignored. A file that fails to delete stays in place and is read
     * again on the next load.
     */
    private void deleteAnyStoredBundleAndVersion() {
        File file = bundlePath();
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        File versionFile = new File(appFilesDir, kLatestBundleVersionFile);
        if (versionFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            versionFile.delete();
        }
    }

    public Bundle getLocalBundle() {
        return localBundle;
    }
}
