/*
 * Stores single pending responses at paths the caller chooses: writing and deleting report
 * success, and loading a directory always returns a list.
 */
package com.lorvirix.axon.managers;

import androidx.annotation.NonNull;

import java.util.List;

public interface PendingResponsePersistenceDelegate {
    boolean persist(@NonNull PendingResponse pendingResponse, @NonNull String filePath);

    @NonNull
    List<PendingResponse> loadPersisted(@NonNull String appOutputDirectoryPath);

    boolean delete(@NonNull PendingResponse pendingResponse, @NonNull String filePath);
}
