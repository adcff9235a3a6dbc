package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorvirix.axon.utils.AxonUtils;

/**
 * This service if configured will be used to upload observed data to lorvirix service
 */
public class GFitUploadService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    //region constants

    public static int GFIT_UPLOAD_SERVICE_ID = 354896851;
    /**
     * Upper bound, in seconds, of the window in which the next upload job may run; the lower bound
     * is zero.
     */
    public static int SECONDS_TO_RESCHEDULE_SERVICE = 60; //secs

    //endregion

    //region configuration vars

    public GFitUploadDelegate serviceDelegate; //delegate, execute the logic to upload data
    public GFitSampleUploader.UploadBundle serviceInfo; //all the data needed for the uploader

    //endregion

    //region constructors

    public GFitUploadService() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super("GFitUploadService");
    }

    //endregion

    //region service operation

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Uploads begin only after the API client connects, and the reschedule below hangs off
        // their completion listener.
        serviceDelegate.startUploads(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Builds the upload delegate from the intent extras and connects to google,
     * the upload starts once the connection is established.
     * @param intent to handle
     */
    @Override
    public void onHandleIntent(Intent intent) {

        // A null intent carries no bundle, so nothing is built, connected or rescheduled.
        if (intent != null) {

            final GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(intent.getExtras());
            serviceInfo = new GFitSampleUploader.UploadBundle(intent.getExtras());
            // Each handled intent replaces the delegate and serviceInfo, so these fields describe
            // the latest intent only.
            serviceDelegate = new GFitUploadDelegate(uploadBundle.getAccountId(),
                    uploadBundle.getDataTypes(), uploadBundle.getUploadUrl(),
                    uploadBundle.getApiKey(), uploadBundle.getAuthToken(),
                    new GFitUploadDelegate.GFitUploadListener() {
                        @Override
                        public void onUploadFinished() {
                            // The listener keeps this intent's bundle, so the next job gets the
                            // same account, data types, URL and credentials.
                            rescheduleService(uploadBundle);
                        }
                    });

            final GFitUploadDelegate delegate = serviceDelegate;
            //connect to google needed to obtain this result
            serviceDelegate.configureApiClientAndConnect(this,
                    GFitPreferences.getGoogleApiRequiredScopes(GFitUploadService.this, serviceInfo.getAccountId()),
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            delegate.startUploads(GFitUploadService.this);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    },
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            rescheduleService(uploadBundle);
                        }
                    });
        }
    }

    /**
     * Re schedule the service
     * @param uploadBundle required info to upload values
     */
    private void rescheduleService(GFitSampleUploader.UploadBundle uploadBundle) {

        // Once uploads are disabled for the account, no further job is scheduled.
        if (!GFitPreferences.isUploadEnabled(GFitUploadService.this, uploadBundle.getAccountId())) {
            return;
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // mustSchedule throws if the dispatcher cannot schedule the job, instead of returning a
        // result code.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setTag(GFitSampleUploader.UPLOAD_JOB_NAME)
                    .setService(GFitDataTypeUploaderJob.class)
                    .setExtras(uploadBundle.bundle)
                    .setRecurring(false)
                    .setTrigger(Trigger.executionWindow(0, SECONDS_TO_RESCHEDULE_SERVICE))
                    .build());
    }

    /**
     * Start the service to upload info to the lorvirix presented service
     */
    public static void startUploadService(Context context, GFitSampleUploader.UploadBundle uploadBundle) {

        // Incomplete bundles never start the service.
        if (uploadBundle.isValidBundle()) {
            Intent serviceIntent = new Intent(context, GFitUploadService.class);
            serviceIntent.putExtras(uploadBundle.bundle);
            context.startService(serviceIntent);
        } else {
            AxonUtils.assertDebugMode("upload service requires all data configured");
        }
    }

    //endregion
}
