/*
 * Implements SampleUploader for Google Fit by linking permission requests, stored grants and the
 * start of uploads. configureSampleUploader must run first, since the account, token, API key and
 * URL it stores are used by every later call. requestAuthorization either confirms existing
 * permissions with GoogleSignIn or launches GFitPermissionActivity and waits for its local
 * broadcast; granted types are then recorded in GFitPreferences. startSamplesUpload enables the
 * account's upload flag and, for the stored read types, either starts GFitUploadService or
 * schedules a one-shot GFitDataTypeUploaderJob, passing the same UploadBundle to both.
 * stopSampleUpload only clears the flag, which the job checks on its next finish or stop.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;
import com.lorvirix.axon.managers.uploader.SampleUploader;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GFitSampleUploader implements SampleUploader {

    /**
     * The action shared with GFitPermissionActivity; BROADCAST_PERMISSION_RESPONSE names its
     * boolean extra.
     */
    public static final String BROADCAST_PERMISSION = "google_fit_broadcast_on_result";
    public static final String BROADCAST_PERMISSION_RESPONSE = "permission_granted";

    public static final String KEY_UPLOAD_HEALTH_TYPE = "upload_health_type";
    public static final String KEY_UPLOAD_ACCOUNT = "upload_account";
    public static final String KEY_UPLOAD_URL = "upload_url";
    public static final String KEY_UPLOAD_API_KEY = "upload_api_key";
    public static final String KEY_UPLOAD_AUTH_TOKEN = "upload_auth_token";

    public String account;
    public String apiUrl;
    public String apiKey;
    public String authToken;
    public static String UPLOAD_JOB_NAME = "AxonUploaderJob";
    /**
     * Set from startSamplesUpload: when true, the job dispatcher is used even while the app is in
     * the foreground.
     */
    public boolean scheduleJob;

    /**
     * Wraps the Bundle that carries upload settings to either the service or the job, and rebuilds
     * typed values from it on the receiving side.
     */
    public static class UploadBundle {

        public UploadBundle(@NonNull List<HealthFitDataType> dataTypes, @Nullable String account,
                            @NonNull String apiUrl, @NonNull String apiKey, @NonNull String authKey) {
            bundle = new Bundle();
            // Types are stored as their strings and turned back through
            // HealthFitDataType.fromString in getDataTypes.
            String[] types = new String[dataTypes.size()];
            for (int i=0; i<dataTypes.size(); i++) {
                types[i] = dataTypes.get(i).toString();
            }
            bundle.putStringArray(KEY_UPLOAD_HEALTH_TYPE, types);
            // A null account is replaced by "N/A", so the bundle still passes isValidBundle.
            bundle.putString(KEY_UPLOAD_ACCOUNT, account == null ? "N/A" : account);
            bundle.putString(KEY_UPLOAD_URL, apiUrl);
            bundle.putString(KEY_UPLOAD_API_KEY, apiKey);
            bundle.putString(KEY_UPLOAD_AUTH_TOKEN, authKey);
        }

        public UploadBundle(Bundle bundle) {
            this.bundle = bundle;
            // An invalid bundle is still kept; callers such as onStartJob check isValidBundle
            // again before using it.
            if (!isValidBundle()) {
                AxonUtils.assertDebugMode("Bundle cannot be transformed to UploadBundle");
            }
        }

        public Bundle bundle;

        public String getAccountId() {
            return bundle.getString(KEY_UPLOAD_ACCOUNT);
        }

        public String getApiKey() {
            return bundle.getString(KEY_UPLOAD_API_KEY);
        }

        public String getAuthToken() {
            return bundle.getString(KEY_UPLOAD_AUTH_TOKEN);
        }

        @NonNull
        public List<HealthFitDataType> getDataTypes() {
            final List<HealthFitDataType> dataTypes = new ArrayList<>();
            final String [] types = bundle.getStringArray(KEY_UPLOAD_HEALTH_TYPE);
            // A bundle with no type array gives an empty list, so this getter never returns null.
            if (types != null) {
                for (String type : types) {
                    final HealthFitDataType dataType = HealthFitDataType.fromString(type);
                    dataTypes.add(dataType);
                }
            }
            return dataTypes;
        }

        public String getUploadUrl() {
            return bundle.getString(KEY_UPLOAD_URL);
        }

        public boolean isValidBundle() {
            // Since getDataTypes never returns null, validity rests on the account, URL and API
            // key; the auth token is not required.
            return getDataTypes() != null && getAccountId() != null && getUploadUrl() != null && getApiKey() != null;
        }
    }

    /**
     * includedHistorical must have an entry for every read type, because its value is unboxed and
     * a missing key would throw a NullPointerException; write grants never record the historical
     * flag.
     */
    private void markPermissionsAsGranted(@NonNull Context context, @Nullable String account,
                                         @Nullable List<HealthFitDataType> readTypes,
                                         @Nullable List<HealthFitDataType> writeTypes,
                                         @NonNull Map<HealthFitDataType, Boolean> includedHistorical) {
        if (readTypes != null) {
            for (HealthFitDataType dataType : readTypes) {
                GFitPreferences.saveHealthTypePermissionGranted(context, account, dataType,
                        PermissionAccessType.READ, includedHistorical.get(dataType).booleanValue());
            }
        }
        if (writeTypes != null) {
            for (HealthFitDataType dataType : writeTypes) {
                GFitPreferences.saveHealthTypePermissionGranted(context, account, dataType,
                        PermissionAccessType.WRITE, false);
            }
        }
    }

    private void scheduleUploadSamples(@NonNull Context context, @NonNull List<HealthFitDataType> dataTypes,
                                       @NonNull String account, @NonNull  String authToken) {
        final UploadBundle bundle = new UploadBundle(dataTypes, account, apiUrl, apiKey, authToken);

        // Upload directly through the service while the app is in the foreground, otherwise schedule a job
        if (AxonUtils.isAppInForeground(context) && !scheduleJob) {
            GFitUploadService.startUploadService(context, bundle);
        }
        else {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // A non-recurring job with an immediate trigger runs the upload once; any repeat comes
            // only from the job asking to be rescheduled.
            final Job uploadBlockJob = dispatcher.newJobBuilder()
                    .setTag(UPLOAD_JOB_NAME)
                    .setService(GFitDataTypeUploaderJob.class)
                    .setExtras(bundle.bundle)
                    .setRecurring(false)
                    .setTrigger(Trigger.NOW)
                    .build();
            // mustSchedule throws instead of returning a result code when the job cannot be
            // scheduled.
            dispatcher.mustSchedule(uploadBlockJob);
        }
    }

    private void startActivityToRequestPermissions(@NonNull Activity activity, @Nullable String account,
                                                   @Nullable List<HealthFitDataType> readTypes,
                                                   @Nullable List<HealthFitDataType> writeTypes,
                                                   @NonNull Map<HealthFitDataType, Boolean> includedHistorical,
                                                   @NonNull RequestPermissionCallback callback) {
        final Intent intent = new Intent(activity, GFitPermissionActivity.class);

        // Empty lists are left out, so the activity reads them as null.
        if (readTypes != null && readTypes.size() > 0) {
            intent.putParcelableArrayListExtra(PermissionAccessType.READ.toString(), GFitUtils.dataTypesArrayFromHealthFitDataType(readTypes));
        }
        if (writeTypes != null && writeTypes.size() > 0) {
            intent.putParcelableArrayListExtra(PermissionAccessType.WRITE.toString(), GFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes));
        }
        // The receiver is registered before the activity starts, so the result broadcast cannot
        // arrive before anyone listens for it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on its first broadcast, so each request triggers
                // at most one callback.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                if (intent != null) {
                    if (intent.getBooleanExtra(BROADCAST_PERMISSION_RESPONSE, false)) {
                        // The account captured here is the one in effect when the request started,
                        // so grants land in that account's preferences.
                        markPermissionsAsGranted(context, account, readTypes, writeTypes, includedHistorical);
                        callback.onPermissionGranted(readTypes, writeTypes);
                    } else {
                        callback.onPermissionRejected();
                    }
                } else {
                    callback.onPermissionRejected();
                }
            }
        }, new IntentFilter(BROADCAST_PERMISSION));

        AxonUtils.getActivity(activity).startActivity(intent);
    }

    @Override
    public boolean arePermissionsAlreadyGranted(@NonNull Context context,
                                                @Nullable List<HealthFitDataType> readTypes,
                                                @Nullable List<HealthFitDataType> writeTypes,
                                                @NonNull Map<HealthFitDataType, Boolean> includedHistorical) {
        // The check is kept despite @NonNull, because the annotation is not enforced at runtime.
        if (context == null) {
            AxonUtils.assertDebugMode("Trying to check permissions without a context");
            return false;
        }
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        final FitnessOptions fitnessOptions = GFitUtils.buildFitnessOptions(
                GFitUtils.dataTypesArrayFromHealthFitDataType(readTypes),
                GFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes));
        // This checks the live Google sign-in state, not what GFitPreferences has stored, so a
        // prior grant counts even if it was never saved here.
        final boolean result = GoogleSignIn.hasPermissions(googleSignInAccount, fitnessOptions);
        if (result) {
            // Grants are saved under the configured account field, not the account passed to the
            // permission request.
            markPermissionsAsGranted(context, account, readTypes, writeTypes, includedHistorical);
        }
        return result;
    }

    @Override
    public void configureSampleUploader(@NonNull Account accountObject, @NonNull String authToken, @NonNull String apiKey, @NonNull String apiUrl) {
        this.account = accountObject.getId().stringRepresentation();
        this.authToken = authToken;
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
    }

    @Override
    public void requestAuthorization(@NonNull Activity context,
                                     @Nullable List<HealthFitDataType> readTypes,
                                     @Nullable List<HealthFitDataType> writeTypes,
                                     @NonNull Map<HealthFitDataType, Boolean> includedHistorical,
                                     @NonNull RequestPermissionCallback callback) {
        if (arePermissionsAlreadyGranted(context, readTypes, writeTypes, includedHistorical)) {
            callback.onPermissionGranted(readTypes, writeTypes);
        }
        else {
            startActivityToRequestPermissions(context, this.account, readTypes, writeTypes, includedHistorical, callback);
        }
    }

    @Override
    public void startSamplesUpload(@NonNull Context context, @NonNull boolean runInService) {
        // runInService true allows a direct start only when the app is in the foreground;
        // otherwise the job path is taken.
        scheduleJob = !runInService;
        final List<HealthFitDataType> dataTypes = GFitPreferences.getHealthTypeGrantedPermissions(context, this.account, PermissionAccessType.READ);
        // The flag is set before scheduling, so the job's first finish already sees uploading as
        // enabled and asks to be rescheduled.
        GFitPreferences.enableUpload(context, this.account);
        scheduleUploadSamples(context, dataTypes, this.account, this.authToken);
    }

    @Override
    public void stopSampleUpload(@NonNull Context context) {
        // Uploads already under way are not interrupted here; only the next reschedule decision
        // changes.
        GFitPreferences.disableUpload(context, this.account);
    }
}
