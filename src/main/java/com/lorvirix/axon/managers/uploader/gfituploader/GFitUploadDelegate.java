/*
 * Reads health data from the Google Fit History API one time window at a time for each configured
 * data type, turns the data points into HealthSample objects and POSTs them as JSON batches to the
 * account's c_health_data endpoint. Progress is stored as GFitUploadBlock ranges through
 * GFitPreferences; each pass picks a window either after the newest stored block or in the gap
 * below it, and merges the uploaded range with adjacent blocks. Control runs startUploads,
 * uploadSamplesOfType, uploadSamplesBetweenDates, the async Fit read,
 * uploadBufferSamplesRecursively and AsyncTaskUploader, whose callbacks then move to the next type
 * in round-robin order. configureApiClientAndConnect must run before startUploads, and the type
 * list, cursor and last-upload times are mutable state shared by all these callbacks.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.HealthSample;
import com.lorvirix.axon.utils.AxonLogger;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
public class GFitUploadDelegate {

    /**
     * Threshold in milliseconds: uploadSamplesOfType reads forward from the newest stored block
     * only when more than this has passed since the type's last completed window; otherwise it
     * fills older gaps going backwards.
     */
    public static long MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES = 1000 * 20; //20seconds
    /**
     * Number of data points taken from the tail of the buffer for each POST; a buffer of 600
     * points is sent as batches of 250, 250 and 100.
     */
    public static int MAX_SAMPLES_UPLOAD = 250;
    /**
     * Lower bound for backward filling: once a single-block window reaches or passes this instant,
     * getPeriodToUpload returns null and the type leaves the rotation.
     */
    public static long GOOGLE_FIT_RELEASE_DATE_MILLIS = 1403665200000l; // Wednesday, 25 de June de 2014 3:00:00 UTC
    public static String SAMPLES_TAG = "UPLOAD_SAMPLES";

    /**
     * Signals that the current window of one type is finished, successfully or not, which moves
     * the chain on to the next type.
     */
    public interface DataTypeUploadCallback {
        void uploadBetweenDatesCompleted(HealthFitDataType dataType);
    }

    /**
     * Time each type last finished a window; uploadSamplesOfType compares it with the threshold
     * above to choose forward or backward reading.
     */
    public Map<HealthFitDataType, Date> timeSinceLastUploadByDataType = new HashMap<>();
    public List<HealthFitDataType> uploadTypes;
    public GFitUploadListener uploadListener;
    public String baseUrl;
    public String accountId;
    public String apiKey;
    public String authToken;
    /**
     * Round-robin cursor into uploadTypes. It is advanced before it is read, so with two or more
     * types the first type uploaded is the one at index 1; with a single type it wraps to 0.
     */
    public int currentUploadTypePosition = 0;
    public GoogleApiClient apiClient;
    /**
     * Passed to AxonLogger.toggleTag in the constructor to switch logging for SAMPLES_TAG on or
     * off.
     */
    public boolean LOG_SAMPLES = true;

    public GFitUploadDelegate(@NonNull String accountId, @NonNull List<HealthFitDataType> dataTypes, @NonNull String baseUrl, @NonNull String apiKey, @NonNull String authToken, @Nullable GFitUploadListener listener) {

        this.uploadTypes = dataTypes;
        this.accountId = accountId;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.authToken = authToken;
        this.uploadListener = listener;
        // Seeds every type 40 000 ms (twice the threshold) in the past, so the first check for
        // each type exceeds the 20 000 ms threshold and reads forward from the newest stored
        // block.
        Date date = new Date (new Date().getTime() - MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES*2);
        for (HealthFitDataType type : dataTypes) {
            timeSinceLastUploadByDataType.put(type, date);
        }
        AxonLogger.toggleTag(SAMPLES_TAG, LOG_SAMPLES);
    }

    /**
     * The client is built only once, with the History API and the given scopes; later calls reuse
     * it, ignore new scopes, register the callbacks again and call connect again.
     */
    public void configureApiClientAndConnect(@NonNull Context context, @NonNull List<Scope> scopes, @Nullable GoogleApiClient.ConnectionCallbacks connectionCallbacks, @Nullable GoogleApiClient.OnConnectionFailedListener failedListener) {

        if (apiClient == null) {
            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context)
                    .addApi(Fitness.HISTORY_API);
            for (Scope scope : scopes) {
                apiClientBuilder.addScope(scope);
            }

            apiClient = apiClientBuilder.build();
        }

        apiClient.registerConnectionCallbacks(connectionCallbacks);
        apiClient.registerConnectionFailedListener(failedListener);
        apiClient.connect();
    }

    /**
     * Starts a single chain of uploads; everything after the first type continues from
     * asynchronous callbacks, so this returns before any data is sent. Without a client or with no
     * types nothing starts.
     */
    public void startUploads(Context context) {
        if (apiClient == null) {
            AxonUtils.assertDebugMode("Trying to start a job without creating api client");
        } else if (uploadTypes != null && uploadTypes.size() > 0) {
            uploadSamplesOfType(context, moveToNextTypeToUploadType());
        }
    }

    private boolean isUploadEnabled(Context context) {
        return GFitPreferences.isUploadEnabled(context, accountId);
    }

    /**
     * Increments and wraps the cursor; with three types, position 2 becomes 3 and wraps to 0.
     */
    private HealthFitDataType moveToNextTypeToUploadType() {
        currentUploadTypePosition++;
        if (currentUploadTypePosition >= uploadTypes.size()) {
            currentUploadTypePosition = 0;
        }
        return uploadTypes.get(currentUploadTypePosition);
    }

    /**
     * Generate a new batch to retrieve from google fit
     *  - Only if there is no blocks saved into uploaded samples queue
     *  - Or we reached a period without any new sample and we try again (MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES)
     * @param context
     */
    private void uploadSamplesOfType(final Context context, final HealthFitDataType dataType) {

        // When uploads are disabled for the account the chain stops here without calling
        // uploadListener.onUploadFinished.
        if(!isUploadEnabled(context)){
            return;
        }
        boolean includesHistorical = GFitPreferences.healthTypeIncludesHistorical(context, accountId, dataType);
        Date grantedDate = GFitPreferences.healthTypeGrantedDate(context, accountId, dataType);
        // The flag is true when more than 20 s have passed since this type's last window: a window
        // finished 25 s ago reads from the end of the newest block to now, while one finished 5 s
        // ago fills the gap below instead.
        GFitUploadBlock blockToSampleData = getPeriodToUpload(context,
                dataType,
                new Date().getTime() - timeSinceLastUploadByDataType.get(dataType).getTime() > MAX_TIMEMILLIS_TO_CHECK_AGAIN_NEW_SAMPLES,
                includesHistorical,
                grantedDate);
        if (blockToSampleData != null) {
            uploadSamplesBetweenDates(
                    context,
                    accountId,
                    dataType,
                    blockToSampleData.getFrom(),
                    blockToSampleData.getTo(),
                    new DataTypeUploadCallback() {
                        @Override
                        public void uploadBetweenDatesCompleted(HealthFitDataType dataType) {
                            AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > completed batch");
                            // Recording the finish time means a visit to this type within the next
                            // 20 s looks backwards instead of re-reading the most recent data.
                            timeSinceLastUploadByDataType.put(dataType, new Date());
                            // The chain keeps cycling while any type remains, so onUploadFinished
                            // is reached only after every type has been removed by a null period.
                            if (uploadTypes.size() > 0) {
                                uploadSamplesOfType(context, moveToNextTypeToUploadType());
                            } else if (uploadListener != null) {
                                uploadListener.onUploadFinished();
                            }
                        }
                    }
            );
        } else {
            // A null period means this type has nothing left to fetch (release bound reached,
            // historical data excluded, or a missing date), so it is dropped from the list the
            // cursor indexes for the rest of this delegate's life.
            uploadTypes.remove(dataType);
            if (uploadTypes.size() > 0) {
                uploadSamplesOfType(context, moveToNextTypeToUploadType());
            } else if (uploadListener != null) {
                uploadListener.onUploadFinished();
            }
        }
    }

    @Nullable
    private GFitUploadBlock getPeriodToUpload(@NonNull Context context, HealthFitDataType dataType, boolean getSamplesFromLastRegisteredDate, boolean includesHistorical, Date grantedDate) {

        // The code treats the last entry of this list as the most recent block and the one before
        // it as the next older one.
        List<GFitUploadBlock> uploadBlocksSaved = getStoredUploadBlocks(context, accountId, dataType);

        Date to = null;
        Date from = null;

        // With no stored blocks the window is the last N days ending now, N being
        // dataType.getMaxNumberOfDaysToRequestSamples(); for N = 7 it runs from seven days ago to
        // now.
        if (uploadBlocksSaved.size() == 0) {
            from = new Date();
            to = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(to);
            c.add(Calendar.DATE, - dataType.getMaxNumberOfDaysToRequestSamples());
            from = c.getTime();
        } else if (uploadBlocksSaved.size() >= 1) {

            // Forward mode: from the end of the newest block up to the current time.
            if (getSamplesFromLastRegisteredDate) {
                from = uploadBlocksSaved.get(uploadBlocksSaved.size() - 1).getTo();
                to = new Date();
            } else {
                // Backward mode with two or more blocks: the gap between the end of the
                // second-newest block and the start of the newest block.
                if (uploadBlocksSaved.size() > 1) {
                    from = uploadBlocksSaved.get(uploadBlocksSaved.size() - 2).getTo();
                    to = uploadBlocksSaved.get(uploadBlocksSaved.size() - 1).getFrom();
                } else {
                    // Backward mode with one block: N days ending where that block starts,
                    // stopping once either bound is at or before the Fit release constant.
                    from = null;
                    to = uploadBlocksSaved.get(0).getFrom();

                    Calendar c = Calendar.getInstance();
                    c.setTime(to);
                    c.add(Calendar.DATE, - dataType.getMaxNumberOfDaysToRequestSamples());
                    from = c.getTime();

                    if (from.getTime() <= GOOGLE_FIT_RELEASE_DATE_MILLIS || to.getTime() <= GOOGLE_FIT_RELEASE_DATE_MILLIS) {
                        AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > GOOGLE FIT RELEASE DATE REACHED");
                        return null;
                    }
                }
            }
        }

        // When historical data is excluded, the window is clipped to start at grantedDate: with
        // access granted at 10:00, a window 08:00 to 12:00 becomes 10:00 to 12:00, and a window
        // 08:00 to 10:00 yields null.
        if (from != null && to != null) {
            if(!includesHistorical && from.before(grantedDate)){
                if(to.compareTo(grantedDate) == 0 || to.before(grantedDate)){
                    AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > We won't upload historical data");
                    return null;
                }else{
                    from = grantedDate;
                }
            }
            return new GFitUploadBlock(dataType, from, to);
        }
        // Fallback for a missing bound; the caller treats a null result as no remaining period for
        // this type.
        return AxonUtils.assertDebugModeOrNull(SAMPLES_TAG + ": One date from the upload period is null");
    }

    /**
     * Keys and code used by isDuplicatedKeyError to walk a fault response.
     */
    public static String CODE_KEY =  "code";
    public static String FAULTS_KEY = "faults";
    public static String DUPLICATED_KEY_ERROR = "kDuplicateKey";

    public static String FORWARD_SLASH =  "/";
    public static String C_HEALTH_DATA = "c_health_data";
    public static Gson gson = new Gson();
    /**
     * Sends the first sample list passed to execute on a background thread and reports on the main
     * thread: a null Fault goes to onDataProcessed, anything else to onResponseFault.
     */
    public static class AsyncTaskUploader extends AsyncTask<List<HealthSample>, Void, Fault> {
        public OkHttpClient httpClient;
        public String baseUrl;
        public String accountId;
        public String keyApiKey;
        public String authToken;
        public AsyncTaskUploaderCallback callback;

        public AsyncTaskUploader(@Nullable String accountId, @NonNull String baseUrl, @NonNull String keyApiKey, @NonNull String authToken, @NonNull AsyncTaskUploaderCallback callback){
            this.httpClient = new OkHttpClient();
            this.accountId = accountId;
            this.callback = callback;
            this.baseUrl = baseUrl;
            this.keyApiKey = keyApiKey;
            this.authToken = authToken;
        }

        /**
         * True only when every leaf fault carries the code kDuplicateKey: an object with "faults"
         * recurses into that value, any other object compares its "code", an array ANDs its items
         * (an empty array gives true), and any other element gives false.
         * {"faults":[{"code":"kDuplicateKey"},{"code":"kOther"}]} gives false.
         */
        private boolean isDuplicatedKeyError(JsonElement element) {
            boolean treeIsOk = true;
            if(element.isJsonObject()) {
                if (element.getAsJsonObject().get(FAULTS_KEY) != null) {
                    return isDuplicatedKeyError(element.getAsJsonObject().get(FAULTS_KEY));
                } else {
                    return element.getAsJsonObject().get(CODE_KEY).getAsString().equalsIgnoreCase(DUPLICATED_KEY_ERROR);
                }
            } else if(element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for(JsonElement item : array) {
                    treeIsOk &= isDuplicatedKeyError(item);
                }
            } else {
                treeIsOk = false;
            }
            return treeIsOk;
        }

        /**
         * Only samples[0] is sent; the varargs form matches the AsyncTask signature.
         */
        private Fault uploadSamples(List<HealthSample>... samples){
            String url = baseUrl + FORWARD_SLASH + "account" + FORWARD_SLASH + accountId + FORWARD_SLASH + C_HEALTH_DATA;
            JsonArray listJsonArray = HealthSample.convertHealthSamplesListToJsonArray(samples[0]);

            String json = listJsonArray.toString();

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Lorvirix-Client-Key", keyApiKey)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + authToken)
                    .build();
            // Result: null for a response that is not a fault or is only duplicate-key faults; a
            // legacy fault for unparsable JSON, a missing "object" field or an IOException;
            // otherwise a local fault built from the server's code and message.
            try {
                Response response = httpClient.newCall(request).execute();
                JsonObject genericResponse;
                try {
                    genericResponse = gson.fromJson(response.body().charStream(), JsonObject.class);
                } catch (JsonParseException e) {
                    genericResponse = null;
                } finally {
                    // The body is closed in finally so it is released whether or not parsing
                    // succeeded.
                    response.body().close();
                }
                if (genericResponse == null) {
                    return AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null);
                }

                if(genericResponse.get("object") == null) {
                    return AxonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT", null);
                } else if(genericResponse.get("object") != null && genericResponse.get("object").getAsString().equalsIgnoreCase("fault")) {
                    // Duplicate-key faults fall through to the null return, so a batch whose
                    // samples already exist on the server counts as uploaded.
                    if(!isDuplicatedKeyError(genericResponse)) {
                        Fault fault = LocalFault.createLocalFault(
                                genericResponse.get("code").getAsString(),
                                genericResponse.get("message").getAsString(),
                                null);
                        return fault;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null);
            }

            return null;
        }

        @Override
        public Fault doInBackground(List<HealthSample>... samples) {
            Fault fault = uploadSamples(samples);
            // On a validation error the batch is split. Singles are sent from the head until one
            // succeeds, then the rest go as one batch, then singles are sent from the tail until
            // one succeeds. With [a,b,c,d] and only a invalid: a fails, b succeeds, [c,d]
            // succeeds. The removals shrink the caller's list.
            if(fault != null && fault.getCode().equalsIgnoreCase("kValidationError")) {
                List<HealthSample> samplesList = samples[0];
                while(fault != null && samplesList.size() > 0) {
                    List<HealthSample> singleSetOfSamples = new ArrayList<>();
                    singleSetOfSamples.add(samplesList.remove(0));
                    fault = uploadSamples(singleSetOfSamples);
                }
                if(samplesList.size() > 0) {
                    fault = uploadSamples(samplesList);
                }
                while(fault != null && samplesList.size() > 0) {
                    List<HealthSample> singleSetOfSamples = new ArrayList<>();
                    singleSetOfSamples.add(samplesList.remove(samplesList.size() - 1));
                    fault = uploadSamples(singleSetOfSamples);
                }

                // An empty list means every remaining sample was tried on its own, so the batch is
                // reported as processed whichever single uploads failed.
                if(samplesList.size() == 0) {
                    fault = null;
                }

            }
            return fault;
        }

        @Override
        public void onPostExecute(Fault fault) {
            if(fault == null) {
                callback.onDataProcessed();
            } else {
                callback.onResponseFault(fault);
            }
        }
    }

    public interface AsyncTaskUploaderCallback{
        void onDataProcessed();
        void onResponseFault(Fault fault);
    }

    /**
     * Reads the window from Google Fit, flattens the result into a buffer and uploads it in
     * batches; the buffer callback below merges the uploaded range into the stored blocks.
     */
    private void uploadSamplesBetweenDates(@NonNull final Context context,
                                           @NonNull final String accountId,
                                           @NonNull final HealthFitDataType dataType,
                                           @NonNull final Date from,
                                           @NonNull final Date to,
                                           final DataTypeUploadCallback callback) {
        AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > Start batch from:" + from + " to:" + to + "\n");
        getPeriodTimeSamples(apiClient, dataType, from, to, new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(@NonNull DataReadResult dataReadResult) {
                // A failed read still completes the window so the chain moves on, but stores no
                // block, leaving the range to be chosen again later.
                if (!dataReadResult.getStatus().isSuccess()) {
                    AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > read failed: " + dataReadResult.getStatus());
                    callback.uploadBetweenDatesCompleted(dataType);
                    return;
                }
                final List<DataPoint> buffer = convertDataResultsToDataPointsBuffer(dataReadResult);
                // Stored blocks that touch the window exactly: one starting at its end and one
                // ending at its start. Both are merged into the new block so adjacent ranges
                // collapse into one.
                final GFitUploadBlock futureUploadedBlock = getStoredBlockStartingAt(context, accountId, dataType, to);
                final GFitUploadBlock pastUploadedBlock = getStoredBlockEndingAt(context, accountId, dataType, from);

                UploadBufferCallback bufferCallback = new UploadBufferCallback() {
                    // Block saved by an earlier batch of this window while more batches remained;
                    // it is removed and replaced on each success so only one growing block is
                    // stored.
                    private GFitUploadBlock partialBlock;

                    @Override
                    public void successUploads(@NonNull Date uploadedFrom, @NonNull Date uploadedTo, boolean hasMoreToUpload) {
                        if (partialBlock != null) {
                            GFitPreferences.removeUploadBlock(context, accountId, partialBlock);
                            partialBlock = null;
                        }

                        Date newBlockTo;
                        if (futureUploadedBlock != null) {
                            GFitPreferences.removeUploadBlock(context, accountId, futureUploadedBlock);
                            newBlockTo = futureUploadedBlock.getTo();
                        } else {
                            newBlockTo = to;
                        }
                        Date newBlockFrom = uploadedFrom;
                        if (!hasMoreToUpload) {
                            if (pastUploadedBlock != null) {
                                GFitPreferences.removeUploadBlock(context, accountId, pastUploadedBlock);
                                newBlockFrom = pastUploadedBlock.getFrom();
                            } else {
                                newBlockFrom = from;
                            }
                        }
                        GFitUploadBlock newBlockUploaded = new GFitUploadBlock(dataType, newBlockFrom, newBlockTo);
                        GFitPreferences.saveNewUploadBlock(context, accountId, newBlockUploaded);
                        if(hasMoreToUpload) {
                            // Moving the neighbour's start to the saved block's start keeps its
                            // range in step with what was just stored, since the next call removes
                            // it again.
                            if(futureUploadedBlock != null){
                                futureUploadedBlock.updateFrom(newBlockUploaded.getFrom());
                            } else {
                                partialBlock = newBlockUploaded;
                            }
                            // If uploads were switched off mid-window the chain is told the window
                            // is done; the block saved above keeps the progress made so far.
                            if(!isUploadEnabled(context)){
                                callback.uploadBetweenDatesCompleted(dataType);
                            }
                        } else {
                            callback.uploadBetweenDatesCompleted(dataType);
                        }
                    }

                    @Override
                    public void failedUploads(@NonNull Fault fault, @NonNull Date from, @NonNull Date to) {
                        callback.uploadBetweenDatesCompleted(dataType);
                    }
                };
                // An empty window is stored as uploaded, merged with its neighbours, so the same
                // gap is not read again.
                if (buffer.size() == 0) {
                    AxonLogger.log(SAMPLES_TAG, String.valueOf(dataType) + " > no data to upload in this period");
                    bufferCallback.successUploads(from, to, false);
                } else {
                    uploadBufferSamplesRecursively(buffer, dataType, bufferCallback);
                }
            }
        });
    }

    public interface UploadBufferCallback {

        void successUploads(@NonNull Date from, @NonNull Date to, boolean hasMoreToUpload);
        void failedUploads(@NonNull Fault fault, @NonNull Date from, @NonNull Date to);
    }

    /**
     * Each call takes one batch from the buffer tail; the next call comes from onDataProcessed, so
     * batches run one after another and the buffer shrinks by up to MAX_SAMPLES_UPLOAD points each
     * time.
     */
    private void uploadBufferSamplesRecursively(@NonNull final List<DataPoint> buffer, @NonNull final HealthFitDataType filterDataType, @NonNull final UploadBufferCallback bufferCallback) {

        final List<HealthSample> nextSamples = extractLastSamplesFromBuffer(buffer, MAX_SAMPLES_UPLOAD, filterDataType);

        // Points whose fields don't match the batch type convert to nothing, so a non-empty buffer
        // can still yield no samples. On this path the remaining buffer is processed, or the
        // window is reported as completed when nothing remains.
        if (nextSamples.size() == 0) {//TODO send this as an error to Core
            if (Axon.sharedInstance() != null) {
                MDAxonInternal axonInternal = (MDAxonInternal)Axon.sharedInstance();
                axonInternal.getAnalytics().sendEvent("GFitUploaderDelegateIndexException", String.format("BufferSize: %d, NextSample: %d", buffer.size(), nextSamples.size()));
            }
            if (buffer.size() > 0) {
                uploadBufferSamplesRecursively(buffer, filterDataType, bufferCallback);
            } else {
                // The dates passed here do not reach the saved block: with hasMoreToUpload false,
                // successUploads uses the window's own bounds or the neighbouring blocks.
                Date now = new Date();
                bufferCallback.successUploads(now, now, false);
            }
            return;
        }

        // Start times of the first and last sample in the batch, used for logging and as the new
        // block's lower bound while more batches remain.
        final Date from = nextSamples.get(0).getStart();
        final Date to = nextSamples.get(nextSamples.size() - 1).getStart();

        if (AxonLogger.isLoggerEnabledForTag(SAMPLES_TAG)) {
            AxonLogger.log(SAMPLES_TAG, " > Uploading from:" + from + " to:" + to + "\n");
            for (HealthSample s : nextSamples) {
                AxonLogger.log(SAMPLES_TAG, "    uuid:" + s.getUuid() + " c_start: " + s.getStart());
            }
        }
        AsyncTaskUploader uploader = new AsyncTaskUploader(accountId, baseUrl, apiKey, authToken, new AsyncTaskUploaderCallback() {
            @Override
            public void onDataProcessed() {
                // Checked after this batch was removed from the buffer; successUploads runs before
                // the next call so the block is saved before the next batch starts.
                boolean hasMore = buffer.size() > 0;
                AxonLogger.log(SAMPLES_TAG, "--> success \n");
                bufferCallback.successUploads(from, to, hasMore);
                if (hasMore) {
                    //We have to upload other samples
                    uploadBufferSamplesRecursively(buffer, filterDataType, bufferCallback);
                }
            }

            @Override
            public void onResponseFault(Fault fault) {
                AxonLogger.log(SAMPLES_TAG, "--> FAULT from:" + from + " to:" + to + "\n");
                // A kScriptError on a one-sample batch is treated as processed, so that sample is
                // skipped and the remaining buffer continues.
                if (nextSamples.size() == 1 && fault.getCode().equalsIgnoreCase("kScriptError")) {
                    this.onDataProcessed();
                } else {
                    bufferCallback.failedUploads(fault, from, to);
                }
            }
        });
        uploader.execute(nextSamples);
    }

    @Nullable
    private GFitUploadBlock getStoredBlockStartingAt(@NonNull Context context, @NonNull String userPrimaryKey, @NonNull HealthFitDataType dataType, @NonNull Date from) {

        // Matches on exact milliseconds; a block that only overlaps the date is not returned.
        for (GFitUploadBlock uploadBlock : getStoredUploadBlocks(context, userPrimaryKey, dataType)) {
            if (uploadBlock.getFromMillis() == from.getTime()) {
                return uploadBlock;
            }
        }
        return null;
    }

    @Nullable
    private GFitUploadBlock getStoredBlockEndingAt(@NonNull Context context, @NonNull String userPrimaryKey, @NonNull HealthFitDataType dataType, @NonNull Date to) {

        for (GFitUploadBlock uploadBlock : getStoredUploadBlocks(context, userPrimaryKey, dataType)) {
            if (uploadBlock.getToMillis() == to.getTime()) {
                return uploadBlock;
            }
        }
        return null;
    }

    @NonNull
    private List<GFitUploadBlock> getStoredUploadBlocks(@NonNull Context context, @NonNull String userPk, @NonNull HealthFitDataType dataType) {

        return GFitPreferences.getStoredUploadBlocksOrdered(context, userPk, dataType);
    }

    /**
     * Converts and removes up to numberOfSamplesToExtract points from the end of the buffer: with
     * 600 points and 250 requested, indexes 350 to 599 are converted and removed, leaving 350;
     * with 100 points all are taken.
     */
    private List<HealthSample> extractLastSamplesFromBuffer(@NonNull List<DataPoint> buffer, int numberOfSamplesToExtract, @NonNull HealthFitDataType filterDataType) {


        int endIndex = buffer.size();
        int startIndex = buffer.size() - numberOfSamplesToExtract;
        if (startIndex < 0) {
            startIndex = 0;
        }
        List<HealthSample> healthSamplesList = convertDataPointsListToHealthSamplesList(buffer.subList(startIndex, endIndex), filterDataType);

        // Clearing the subList view removes those points from the shared buffer; conversion has to
        // happen first because it reads the same view.
        buffer.subList(startIndex, endIndex).clear();

        return healthSamplesList;
    }

    /**
     * If the type has no Google Fit mapping, no request is made and resultCallback never runs, so
     * neither the next type nor the listener is reached from this chain.
     */
    private void getPeriodTimeSamples(@NonNull GoogleApiClient apiClient, @NonNull HealthFitDataType dataType, @Nullable Date from, @Nullable Date to, @NonNull ResultCallback<DataReadResult> resultCallback) {

        DataType googleFitDataType = GFitUtils.googleFitDataTypeFromHealthFitDataType(dataType);
        if (googleFitDataType != null) {
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(googleFitDataType)
                    .setTimeRange(from.getTime(), to.getTime(), TimeUnit.MILLISECONDS)
                    .build();

            Fitness.HistoryApi.readData(apiClient, readRequest).setResultCallback(resultCallback);
        }
    }

    private List<DataPoint> convertDataResultsToDataPointsBuffer(@NonNull DataReadResult dataResult) {

        // Points from every bucket's data sets come first, followed by the result's unbucketed
        // data sets.
        List<DataPoint> buffer = new LinkedList<>();
        List<DataSet> dataSets = new ArrayList<>();
        for (Bucket bucket : dataResult.getBuckets()) {
            dataSets.addAll(bucket.getDataSets());
        }
        dataSets.addAll(dataResult.getDataSets());
        for (DataSet dataSet : dataSets) {
            buffer.addAll(dataSet.getDataPoints());
        }

        return buffer;
    }

    private List<HealthSample> convertDataPointsListToHealthSamplesList(List<DataPoint> dataPointsList, @NonNull HealthFitDataType filterDataType) {

        List<HealthSample> healthSamplesList = new ArrayList<>(dataPointsList.size());
        for (DataPoint dataPoint : dataPointsList) {
            healthSamplesList.addAll(getSamplesFromDataPoint(dataPoint, filterDataType));
        }
        return healthSamplesList;
    }

    @NonNull
    private List<HealthSample> getSamplesFromDataPoint(@NonNull DataPoint dataPoint, @NonNull HealthFitDataType filterDataType) {

        List<HealthSample> healthSamplesList = new ArrayList<>();

        if (dataPoint == null || dataPoint.getDataType() == null || dataPoint.getDataType().getFields().size() == 0) {
            return healthSamplesList;
        }

        // A point yields at most one sample per field equal to the batch type's interested field;
        // points of other types give an empty list, which uploadBufferSamplesRecursively handles.
        for (Field field : dataPoint.getDataType().getFields()) {

            Field interestedField = GFitUtils.interestedFieldFromHealthFitType(filterDataType);
            if (!field.equals(interestedField)) {
                AxonLogger.log(SAMPLES_TAG, "Ignored field " + field + " for batch type: " + filterDataType);
                continue;
            }

            HealthFitDataType dataType = GFitUtils.healthFitDataTypeFromGoogleFitType(dataPoint.getDataType(), field);
            if (dataType == null) {
                continue;
            }

            AxonLogger.log(SAMPLES_TAG, "Uploading datapoints of type: " + dataType + " (field: " + field + ") for batch type: " + filterDataType);

            Value fieldStandardValue = dataPoint.getValue(field);
            // Converts the raw Fit value into the unit used in the uploaded sample data.
            fieldStandardValue = GFitUtils.convertToLorvirixStandarValues(interestedField, fieldStandardValue);

            // The UUID is the most significant 64 bits of a random UUID with the sign bit cleared,
            // so it is never negative.
            HealthSample.HealthSampleBuilder builder = new HealthSample.HealthSampleBuilder()
                    .setHealthType(dataType)
                    .setUUID(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE)
                    .setStartDate(new Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS)))
                    .setEndDate(new Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS)))
                    .setData(GFitUtils.getStringFromValue(fieldStandardValue));


            // Source and device details are attached only when Fit provides them; otherwise the
            // sample is built without them.
            DataSource dataSource = dataPoint.getDataSource();
            if (dataSource != null) {
                builder.setSource(dataSource.getName(), dataSource.getAppPackageName());

                Device device = dataSource.getDevice();
                if (device != null) {
                    builder.setDevice(device.getUid(), device.getManufacturer(), device.getModel());
                }
            }

            healthSamplesList.add(builder.build());
        }

        return healthSamplesList;
    }

    /**
     * Invoked once the type list becomes empty, when no type has a period left to upload.
     */
    public interface GFitUploadListener {
        void onUploadFinished();
    }
}
