/*
 * Runs one Google Fit upload pass as a background job that the job dispatcher starts. onStartJob
 * rebuilds the UploadBundle from the job extras, creates a GFitUploadDelegate with it and connects
 * that delegate's Google API client, using this class as both connection callback and failure
 * listener. Once connected, the delegate runs the uploads and calls back when it is done, and the
 * job then reports finished. Whether the job should be rescheduled depends on whether uploading is
 * still enabled for the account in GFitPreferences, both on finish and when the system stops the
 * job.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorvirix.axon.utils.AxonUtils;

public class GFitDataTypeUploaderJob extends JobService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Stays null until onStartJob accepts a valid bundle, so the callbacks below can run before it
     * exists.
     */
    public GFitUploadDelegate jobDelegate;
    public JobParameters jobParams;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        jobDelegate.startUploads(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        jobFinished(jobParams, true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Guards against a failure callback arriving before onStartJob has stored the parameters.
        if (jobParams != null) {
            jobFinished(jobParams, true);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        final Bundle bundle = jobParameters.getExtras();
        final GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(bundle);
        // An invalid bundle lacks the account, URL or API key, so no delegate or connection is
        // created.
        if (uploadBundle.isValidBundle()) {
            jobParams = jobParameters;
            jobDelegate = new GFitUploadDelegate(uploadBundle.getAccountId(),
                    uploadBundle.getDataTypes(),
                    uploadBundle.getUploadUrl(),
                    uploadBundle.getApiKey(),
                    uploadBundle.getAuthToken(),
                    new GFitUploadDelegate.GFitUploadListener() {
                        @Override
                        public void onUploadFinished() {
                            // Asking for a reschedule only while uploading stays enabled means
                            // stopSampleUpload ends the cycle after the current pass.
                            final boolean uploadContinues = GFitPreferences.isUploadEnabled(GFitDataTypeUploaderJob.this, uploadBundle.getAccountId());
                            GFitDataTypeUploaderJob.this.jobFinished(GFitDataTypeUploaderJob.this.jobParams, uploadContinues);
                        }
                    });
            // Scopes come from the types stored as granted for this account, so the connection
            // asks for no more than the user already granted.
            jobDelegate.configureApiClientAndConnect(this, GFitPreferences.getGoogleApiRequiredScopes(this, uploadBundle.getAccountId()), this, this);
        }
        else {
            AxonUtils.assertDebugMode("Scheduled job requires all data configured");
            // False tells the dispatcher that no work is pending, so jobFinished must not be
            // called for this run.
            return false;
        }

        // Answers "true" to indicate that the job was scheduled correctly and that Firebase JobDispatcher
        // will wait until we notify it, with jobFinished, that it ended
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        final Bundle bundle = jobParameters.getExtras();
        final GFitSampleUploader.UploadBundle uploadBundle = new GFitSampleUploader.UploadBundle(bundle);
        // The return value asks the dispatcher to retry only while uploading is still enabled for
        // the account.
        final boolean uploadContinues = GFitPreferences.isUploadEnabled(this, uploadBundle.getAccountId());
        // The stopped job's uploads end after the current batch; a rescheduled job starts anew.
        if (jobDelegate != null) {
            // With the listener cleared, onUploadFinished never runs for this stopped job, so it
            // does not call jobFinished a second time.
            jobDelegate.uploadListener = null;
            jobDelegate.uploadTypes.clear();
        }
        return uploadContinues;
    }

}
