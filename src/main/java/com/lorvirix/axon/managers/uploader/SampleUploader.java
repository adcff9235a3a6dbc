package com.lorvirix.axon.managers.uploader;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Account;

import java.util.List;
import java.util.Map;

/**
 * Contract for pushing health samples for one configured account and device. The Map parameters
 * carry per-type permission state alongside the read and write type lists.
 */
public interface SampleUploader {

    /**
     * The outcome of a permission request is delivered through one of these two methods.
     */
    interface RequestPermissionCallback {
        /**
         * Either list may be null, so check for null before iterating.
         */
        void onPermissionGranted(@Nullable List<HealthFitDataType> grantedReadTypes, @Nullable List<HealthFitDataType> grantedWriteTypes);
        void onPermissionRejected();
    }

    /**
     * Configures the uploader for an account and a device
     *
     * @param account the account the samples belong to
     * @param keyUploader the key identifying the uploader
     * @param device the device connected to the samples
     * @param industry the industry name used as source of the samples
     */
    void configureSampleUploader(@NonNull Account account, @NonNull String keyUploader, @NonNull String device, @NonNull String industry);

    /**
     * Starts the upload of the samples
     *
     * @param context the context to upload the samples
     * @param readFromNowOn whether only samples from now on are uploaded
     */
    void startSamplesUpload(@NonNull Context context, @NonNull boolean readFromNowOn);

    /**
     * Stops the syncing process
     *
     * @param context Context
     */
    void stopSampleUpload(@NonNull Context context);

    /**
     * Requests the user to permit access to the health data source
     *
     * @param activity the activity showing the consent permissions
     * @param typesNeedingReadPermission permission of read samples
     * @param typesNeedingWritePermission permission of write samples
     * @param typesPendingPermissionRequest permissions pending to be permitted
     * @param listener a callback to check if the permissions have been accepted or rejected
     */
    void requestAuthorization(@NonNull Activity activity, @Nullable List<HealthFitDataType> typesNeedingReadPermission, @Nullable List<HealthFitDataType> typesNeedingWritePermission, @NonNull Map<HealthFitDataType, Boolean> typesPendingPermissionRequest, @NonNull RequestPermissionCallback listener);

    /**
     * Checks if the read/write permissions are granted
     *
     * @param context Context
     * @param typesNeedingReadPermission permission of read samples
     * @param typesNeedingWritePermission permission of write samples
     * @param typesWithoutPermission types whose permission is missing
     */
    boolean arePermissionsAlreadyGranted(@NonNull Context context, @Nullable List<HealthFitDataType> typesNeedingReadPermission, @Nullable List<HealthFitDataType> typesNeedingWritePermission, @NonNull Map<HealthFitDataType, Boolean> typesWithoutPermission);

}
