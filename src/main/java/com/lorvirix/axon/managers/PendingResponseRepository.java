/*
 * Stores pending responses without exposing paths: the implementation chooses where each one
 * lives.
 */
package com.lorvirix.axon.managers;

import androidx.annotation.NonNull;

import java.util.List;

public interface PendingResponseRepository {
    boolean persist(@NonNull PendingResponse pendingResponse);

    @NonNull
    List<PendingResponse> loadPersistedPendingResponses();

    boolean delete(@NonNull PendingResponse pendingResponse);
}
