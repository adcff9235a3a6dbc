/*
 * Decides where pending responses are stored and passes the storage work to a persistence
 * delegate. A response's path is the current user's output directory from the session info
 * followed by the response's file name; when there is no user directory, an anonymous subfolder of
 * the general output directory is used instead, and the directory is created when needed. The path
 * is worked out afresh on every call, so responses persisted under one user are loaded or deleted
 * only while that user's directory is current.
 */
package com.lorvirix.axon.managers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.AxonSessionInfo;
import com.lorvirix.axon.utils.AxonAssert;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PendingResponseRepositoryImpl implements PendingResponseRepository {

    public final PendingResponsePersistenceDelegate persistenceDelegate;
    public final AxonSessionInfo sessionInfo;

    public PendingResponseRepositoryImpl(@NonNull final Context context,
                                         @NonNull final AxonSessionInfo sessionInfo) {
        // Builds the encrypting delegate from the context, so stored files use that context's
        // keychain.
        this(new PendingResponsePersistenceDelegateImpl(context), sessionInfo);
    }

    @VisibleForTesting
    public PendingResponseRepositoryImpl(@NonNull final PendingResponsePersistenceDelegate persistenceDelegate,
                                         @NonNull final AxonSessionInfo sessionInfo) {
        AxonAssert.existsOrThrow(persistenceDelegate, "You must supply a non-null PendingResponsePersistenceDelegate");
        this.persistenceDelegate = persistenceDelegate;
        this.sessionInfo = sessionInfo;
    }

    private void ensurePathExistsOrThrow(@NonNull String directoryPath) {
        File directory = getNewFileFrom(directoryPath);
        if (!directory.exists()) {
            // mkdir creates only the last part of the path, so the parent must already exist;
            // failure throws a RuntimeException.
            boolean success = directory.mkdir();
            if (!success) {
                throw new RuntimeException("Unable to create directory at " + directory.getPath());
            }
        }
    }

    @NonNull
    private String getFileName(@NonNull PendingResponse pendingResponse) {
        AxonAssert.existsOrThrow(pendingResponse, "Cannot getFilName for a null PendingResponse");
        return pendingResponse.getFileName();
    }

    @NotNull
    private File getNewFileFrom(@NonNull String path) {
        return new File(path);
    }

    @NonNull
    private String getPendingResponsePath(String pendingResponseFileName) {
        String pendingResponseDirectory = getPendingResponsesPath();
        return PendingResponseUtils.makePathFrom(pendingResponseDirectory, pendingResponseFileName);
    }

    /**
     * Used for PendingResponses when no user is logged in.
     *
     * @return An anonymous user's pending responses path
     */
    @NonNull
    private String getPendingResponsePathForNonUser() {
        String fallbackDirectory = sessionInfo.getGeneralOutputDirectory();
        AxonAssert.existsOrThrow(fallbackDirectory, "Unable to obtain a general output directory from Axon.");

        // For example, a general directory "/out" gives "/out/anonymous_pending_responses".
        fallbackDirectory += "/anonymous_pending_responses";
        ensurePathExistsOrThrow(fallbackDirectory);
        return fallbackDirectory;
    }

    @Override
    public boolean delete(@NonNull PendingResponse pendingResponse) {
        AxonAssert.existsOrThrow(pendingResponse, "Cannot delete a null PendingResponse");

        // The path comes from the current session; if it has changed since persist, the path
        // points elsewhere, and the delegate reports success for a file that is absent.
        String filePath = getFullPathFrom(pendingResponse);
        return persistenceDelegate.delete(pendingResponse, filePath);
    }

    @VisibleForTesting
    @NotNull
    public String getFullPathFrom(@NonNull PendingResponse pendingResponse) {
        return getPendingResponsePath(getFileName(pendingResponse));
    }

    /**
     * The root of the output directory is declared as the User's outputDirectory supplied by the SessionInfo <br>
     * Use this method to obtain files from the file system so long as you know their fileName
     *
     * @return an absolute path to the current PendingResponses directory
     */
    @NonNull
    @VisibleForTesting
    public String getPendingResponsesPath() {
        String outputDirectory = sessionInfo.getOutputDirectoryForCurrentUser();

        if (outputDirectory == null) {
            return getPendingResponsePathForNonUser();
        }

        ensurePathExistsOrThrow(outputDirectory);
        return outputDirectory;
    }

    @NonNull
    @Override
    public List<PendingResponse> loadPersistedPendingResponses() {
        // Loads every readable file in the current directory; files the delegate cannot decrypt or
        // parse are left out of the list.
        return persistenceDelegate.loadPersisted(getPendingResponsesPath());
    }

    @Override
    public boolean persist(@NonNull PendingResponse pendingResponse) {
        AxonAssert.existsOrThrow(pendingResponse, "Cannot persist a null PendingResponse");
        boolean success;

        String filePath = getFullPathFrom(pendingResponse);
        success = persistenceDelegate.persist(pendingResponse, filePath);

        // A failure is only logged, so the return value is the caller's only signal.
        if (!success) {
            Log.d("PendingResponse", "Warning: unable to persist PendingResponse.");
        }

        return success;
    }
}
