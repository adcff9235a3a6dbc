/*
 * Turns a finished ResearchStack task result into a task response on the backend and drives its
 * upload through phases: the response content is created, then its attached files are uploaded,
 * then it is marked complete, and finally the local copy is removed. Authentication tasks take a
 * separate path that registers an account through the research sign-up route and then logs in,
 * with no pending response involved. Each pending response is persisted before every phase step
 * and tracked in the shared uploadingResponses and failedResponses lists, each guarded by locking
 * the list itself. uploadPendingResponse is the dispatcher that every phase handler calls again
 * after it sets the next phase. Receivers for connectivity, user changes, study setup and per-file
 * progress restart or report uploads, and outcomes are posted through NotificationCenter.
 */
package com.lorvirix.axon.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.axon.AxonObjectFactory;
import com.lorvirix.axon.AxonSessionInfo;
import com.lorvirix.axon.callbacks.JSonObjectParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.model.base.AxonNotification;
import com.lorvirix.axon.model.researchstack.RSResponseConverter;
import com.lorvirix.axon.model.step.CompletionStep;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.FormSectionStep;
import com.lorvirix.axon.model.step.FormStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.model.task.AuthenticationTask;
import com.lorvirix.axon.model.task.ConsentTask;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.response.TaskResponse;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.APIPathFactory;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.AccountInfo;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.Gender;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.BaseInstance;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.FileUpload;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.RSHTMLPDFWriter;

public class UserResponseUploader implements ResponseUploader {

    /**
     * Key added to the task response JSON while it is built and removed again in
     * createPendingResponse, where its boolean becomes the pending response's success flag, so it
     * is not sent to the server.
     */
    public static String TASK_COMPLETED_TAG = "completed";

    /**
     * Responses currently in some upload phase. Every access locks this list. Lookups here go
     * through indexOf and contains, so an equal copy loaded again from the repository counts as
     * present, and identity comparisons elsewhere tell that copy apart from the instance doing the
     * work.
     */
    public final List<PendingResponse> uploadingResponses = new ArrayList<>();
    /**
     * Responses whose upload stopped with a fault. retrySendingResponse and hasFailedResponse
     * search it by task id, uploadPendingResponse takes a response back out, and
     * discardAllFailedTasks empties it.
     */
    public final List<PendingResponse> failedResponses = new ArrayList<>();

    public final Context context;
    public final AxonSessionInfo sessionInfo;
    public final APIClient apiClient;
    public final UserTaskManager taskManager;
    public final PendingResponseRepository pendingResponseRepository;
    public final CortexParser cortexParser;
    public final CortexUtils cortexUtils;
    public final NotificationCenter notificationCenter;
    /**
     * Gate read by uploadPendingResponse before each phase. While it is false, a response leaves
     * uploadingResponses at its next pass through the dispatcher, and no further request is
     * started for it. Requests already sent are not cancelled.
     */
    public boolean uploadEnabled;
    /**
     * Scratch flag written by getStepResponsesAsJsonArray when it meets a completion or consent
     * review step. It is reset and read only in getStepsResultsAsJsonResponse, and both methods
     * lock this object so that two builds cannot mix their values.
     */
    public boolean taskCompletionSucceeded;
    public ResponseObjectFactory objectsFactory = new ResponseObjectFactory();
    public RSResultConverter resultConverter = new RSResultConverter();


    /**
     * Cached pool, so sendResponse and each retry of persisted responses run off the caller's
     * thread. Several retry jobs can run at the same time, which is why the dispatcher checks
     * identity before it starts work.
     */
    public ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Receives per-file progress from the upload operation. It reads a bundle under "object"
     * holding "filename" and "progress", finds the in-flight or failed response that owns that
     * file name, and reposts that response's overall completion. Intents with no bundle and file
     * names no response owns are ignored.
     */
    public BroadcastReceiver handleFileUploadNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBundle("object") != null) {
                Bundle objectBundle = intent.getExtras().getBundle("object");
                String fileName = objectBundle.getString("filename");
                float progress = objectBundle.getFloat("progress");
                PendingResponse response = getPendingResponseForUploadingFileName(fileName);
                if (response != null) {
                    response.setUploadProgressForFile(fileName, progress);
                    // uploadCompletion gives the response's combined progress over all its files,
                    // not the single file's value just received.
                    notifySendResponseProgress(response.getTaskId(), response.uploadCompletion());
                }
            }
        }

    };

    /**
     * Reads the "new" entry of the map carried under "object". The value "account" restarts
     * uploads, "noAuthEntity" stops them through the uploadEnabled gate, and any other value is
     * ignored.
     */
    public BroadcastReceiver handleUserDidChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newUserType = (String) ((Map) intent.getExtras().get("object")).get("new");
            if (newUserType.equalsIgnoreCase("account")) {
                restart();
            } else if (newUserType.equalsIgnoreCase("noAuthEntity")) {
                cancelAllPendingResponseUploads();
            }
        }
    };

    /**
     * A study being set up restarts uploads regardless of what the intent carries.
     */
    public BroadcastReceiver handleStudyConfigured = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restart();
        }
    };

    /**
     * Final phase. The response leaves the in-flight list first and its persisted copy is deleted.
     * Only a successful delete posts completion and refreshes the user's tasks. A failed delete
     * posts a FAULT_SEND_RESPONSE_FAIL failure, and the response is not placed in failedResponses
     * here.
     */
    private void informCompletedUploadedResponse(@NonNull PendingResponse response) {
        synchronized (uploadingResponses) {
            uploadingResponses.remove(response);
        }
        boolean deleted = pendingResponseRepository.delete(response);
        if (deleted) {
            notifySendResponseTaskCompleted(response.getTaskId());
            taskManager.fetchUserTasks();
        } else {
            notifySendResponseTaskFailed(response.getTaskId(), AxonUtils.createLegacyAxonFault("FAULT_SEND_RESPONSE_FAIL", null));
        }
    }

    /**
     * Each notify helper posts a map whose c_task entry holds the task id string. Observers
     * registered through addObserverToAllNotifications receive these under the names used here.
     */
    private void notifyStartOfSendingResponseToTask(ObjectId taskId) {
        Map<String, String> info = new HashMap<>();
        info.put("c_task", taskId.stringRepresentation());
        notificationCenter.postNotification("kStartedToSendResponseToTaskNotification", info);
    }

    private void notifyPreparingToSendResponseTask(ObjectId taskId) {
        Map<String, String> info = new HashMap<>();
        info.put("c_task", taskId.stringRepresentation());
        notificationCenter.postNotification("kPrepareTaskResponseNotification", info);
    }

    private void notifySendResponseTaskCompleted(ObjectId taskId) {
        Map<String, String> info = new HashMap<>();
        info.put("c_task", taskId.stringRepresentation());
        notificationCenter.postNotification("kCompletedResponseToTaskNotification", info);
    }

    /**
     * Failures use AxonNotification so that the fault travels together with the c_task entry.
     */
    private void notifySendResponseTaskFailed(ObjectId taskId, Fault fault) {
        AxonNotification notification = AxonNotification.builder().addFault(fault).addInfo("c_task", taskId.stringRepresentation()).build();
        notificationCenter.postNotification("kFailedToSendResponseToTaskNotification", notification);
    }

    private void notifyConsentPDFReady(ObjectId taskId, String pdfPath) {
        Map<String, String> info = new HashMap<>();
        info.put("c_task", taskId.stringRepresentation());
        info.put("pdf", pdfPath);
        notificationCenter.postNotification("kGeneratedConstentPDFkNotification", info);
    }

    /**
     * Progress is sent as a string, so 1.0f arrives as "1.0".
     */
    private void notifySendResponseProgress(ObjectId taskId, float progress) {
        Map<String, String> info = new HashMap<>();
        info.put("c_task", taskId.stringRepresentation());
        info.put("progress", String.valueOf(progress));
        notificationCenter.postNotification("kProgressToTaskResponseNotification", info);
    }

    /**
     * Only clears the gate, and in-flight responses stop at their next dispatcher pass.
     */
    private void cancelAllPendingResponseUploads() {
        uploadEnabled = false;
    }

    /**
     * Re-enables uploads, then on the executor loads every persisted response and hands each to
     * the dispatcher, which resumes it at its stored phase. Loaded copies of responses already in
     * flight are turned away there by the identity check.
     */
    private void retryPersistedPendingResponses() {
        uploadEnabled = true;
        executorService.submit(() -> {
            for (PendingResponse response : pendingResponseRepository.loadPersistedPendingResponses()) {
                uploadPendingResponse(response);
            }
        });
    }

    /**
     * Reacts to CONNECTIVITY_ACTION. A network that is connected or connecting triggers a retry of
     * persisted responses, and losing the network does nothing here.
     */
    public BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    retryPersistedPendingResponses();
                }
            }
        }
    };

    /**
     * The receiver fields are initialized before this body runs, so they are already set when they
     * are registered below. Building the uploader is enough for it to start listening for
     * connectivity, progress, user and study events.
     */
    public UserResponseUploader(Context context, AxonSessionInfo sessionInfo, APIClient apiClient, UserTaskManager taskManager, PendingResponseRepository pendingResponseRepository, CortexParser cortexParser, CortexUtils cortexUtils, @NonNull NotificationCenter notificationCenter) {
        this.context = context;
        this.sessionInfo = sessionInfo;
        this.apiClient = apiClient;
        this.taskManager = taskManager;
        this.pendingResponseRepository = pendingResponseRepository;
        this.cortexParser = cortexParser;
        this.cortexUtils = cortexUtils;
        this.notificationCenter = notificationCenter;
        this.context.registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notificationCenter.registerObserver(this, "kMDNotificationUploadOperationProgress", handleFileUploadNotification);
        notificationCenter.registerObserver(this, "kAuthEntityChangedNotification", handleUserDidChange);
        notificationCenter.registerObserver(this, "kStudySettedNotification", handleStudyConfigured);
    }

    /**
     * cancelAllPendingResponseUploads clears the gate and retryPersistedPendingResponses sets it
     * again at once, so the result is an enabled gate plus a queued reload of persisted responses.
     */
    private void restart() {
        cancelAllPendingResponseUploads();
        retryPersistedPendingResponses();
    }

    @Override
    public boolean isUploading(@NonNull Task task) {
        // The match is on the task id string, ignoring case.
        PendingResponse response = filterPendingResponseForTaskId(task.getId(), uploadingResponses);
        return response != null;
    }

    @Override
    public boolean hasFailedResponse(@NonNull Task task) {
        if (task == null) {
            return false;
        }
        PendingResponse response = filterPendingResponseForTaskId(task.getId(), failedResponses);
        return response != null;
    }

    @Override
    public void retrySendingResponse(@NonNull Task task) {
        if (task == null) {
            return;
        }
        // uploadPendingResponse takes the found response out of failedResponses and resumes it at
        // the phase it had reached, instead of rebuilding it from the task result.
        PendingResponse response = filterPendingResponseForTaskId(task.getId(), failedResponses);
        if (response != null) {
            uploadPendingResponse(response);
        }
    }

    @Override
    public void sendResponse(@NonNull Task task, @NonNull TaskResult result) {
        // The gate is set before the null check, so even a call with a null argument enables
        // uploads again.
        uploadEnabled = true;
        if (task == null || result == null) {
            return;
        }
        executorService.submit(() -> {
            // When nothing is in flight, persisted responses from earlier runs are queued first as
            // a separate executor job.
            if (uploadingResponses.size() == 0) {
                retryPersistedPendingResponses();
            }

            // A task already uploading returns quietly, with no notification, so the first
            // submission keeps going.
            if (isUploading(task)) {
                return;
            }
            // Needs a configured study in the session, since its id is added to every step
            // response.
            ObjectId studyId = sessionInfo.getStudy().getId();
            notifyPreparingToSendResponseTask(task.getId());
            // Authentication tasks register an account instead of creating a task response, and
            // nothing is persisted for them.
            if (task instanceof AuthenticationTask) {
                sendResponseForAuthenticationTask(task, result);
            } else {
                sendResponseForNormalTask(studyId, task, result);
            }
        });
    }

    private void sendResponseForAuthenticationTask(@NonNull Task task, @NonNull TaskResult result) {
        notifyStartOfSendingResponseToTask(task.getId());
        // Builds a map from account field name to answer: steps carrying a c_account_map property
        // are matched against the flattened step results, and each hit stores its c_value under
        // the step's mapped property name.
        Map<String, String> taskResponseValues = fieldNamesToValues(getMappedAccountIdsToSteps(task), flattenResultsRecursively(result.getResults().values()));
        // registerAccount keeps c_task out of the custom properties and passes it to signUp on its
        // own.
        taskResponseValues.put("c_task", task.getId().stringRepresentation());
        if (sessionInfo.getInvitationToken() != null) {
            taskResponseValues.put("token", sessionInfo.getInvitationToken());
        }
        registerAccount(taskResponseValues, new ObjectOrFaultCallback<Account>() {
            @Override
            public void onObject(Account object) {
                notifySendResponseTaskCompleted(task.getId());
                taskManager.fetchUserTasks();
            }

            @Override
            public void onFault(Fault fault) {
                notifySendResponseTaskFailed(task.getId(), fault);
            }
        });
    }

    private void sendResponseForNormalTask(@NonNull ObjectId studyId, @NonNull Task task, @NonNull TaskResult result) {
        // The account, public user, task, group and study ids gathered here are copied onto each
        // step response and onto the task response itself.
        Map<String, String> extraValues = getAccountStepResponseInfoValues(studyId, task.getId());
        PendingResponse response;
        // Both builders create or reuse a persisted PendingResponse through createPendingResponse.
        if (task instanceof ConsentTask) {
            response = createConsentPendingResponse(task, result, extraValues);
        } else {
            response = createSurveyPendingResponse(task, result, extraValues);
        }
        uploadPendingResponse(response);
    }

    /************************************ Private Methods *************************************/


    private PendingResponse createConsentPendingResponse(@NonNull Task task, TaskResult result, Map<String, String> extraValues) {

        // The consent review result can sit nested inside other results, so the leaves are
        // flattened before searching them by identifier.
        ArrayList<StepResult> stepResults = flattenResultsRecursively(result.getResults().values());
        JsonObject consentContent = getConsentResultsAsJsonResponse((ConsentTask) task, stepResults);
        // A consent task with no review step identifier yields no pending response.
        if (consentContent == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : extraValues.entrySet()) {
            consentContent.addProperty(entry.getKey(), entry.getValue());
        }
        JsonElement consentValue = consentContent.get("c_value");
        // The task counts as completed only when the review answer is present and true. A declined
        // consent, for example, gives false and queues no PDF.
        boolean taskCompleted = consentValue != null && consentValue.getAsBoolean();
        Map<String, String> pdfs = new HashMap<>();
        if (taskCompleted) {
            // Path of the PDF that RSHTMLPDFWriter produced for this task id. The upload name is
            // the task id, an underscore, the current milliseconds and ".pdf", for example
            // "abc_1234.pdf".
            String pdfPath = RSHTMLPDFWriter.getPDFPath(context, task.getId().stringRepresentation());
            JsonObject fileUpload = new JsonObject();
            String uploadName = task.getId().stringRepresentation() + "_" + String.valueOf(System.currentTimeMillis()) + ".pdf";
            // The content facet names the upload. The server returns an upload slot under c_file,
            // and the pdfs map ties that name back to the local path for the file phase.
            fileUpload.addProperty("content", uploadName);
            consentContent.add("c_file", fileUpload);
            pdfs.put(uploadName, pdfPath);
        }

        Map<String, String> stepsFiles = new HashMap<>();
        // The cast holds because stepsFiles was created as a HashMap just above.
        JsonArray stepResponses = getStepResponsesAsJsonArray(task, result, extraValues, (HashMap<String, String>) stepsFiles);
        JsonArray allResponses = new JsonArray();
        for (JsonElement element : stepResponses) {
            allResponses.add(element);
        }
        // The consent review object goes last, after the regular step responses.
        allResponses.add(consentContent);

        JsonObject taskResponseObject = new JsonObject();
        taskResponseObject.add("c_step_responses", allResponses);
        // For consent tasks the completion flag comes from the consent answer, not from
        // taskCompletionSucceeded.
        taskResponseObject.addProperty(TASK_COMPLETED_TAG, taskCompleted);

        for (Map.Entry<String, String> entry : extraValues.entrySet()) {
            taskResponseObject.addProperty(entry.getKey(), entry.getValue());
        }

        // Image capture files join the consent PDF. Their names come from a UUID while the PDF
        // name comes from the task id and a timestamp, so their keys do not collide.
        pdfs.putAll(stepsFiles);
        return createPendingResponse(task.getId(), taskResponseObject, pdfs);
    }

    /**
     * Walks the task's step references in order and builds one JSON object per answered step. On
     * the way it records image capture files in filesToUpload and sets taskCompletionSucceeded
     * from completion or consent review steps. It locks this object, and its caller
     * getStepsResultsAsJsonResponse holds the same lock.
     */
    private synchronized JsonArray getStepResponsesAsJsonArray(@NonNull Task task, @NonNull TaskResult result, @NonNull Map<String, String> extraValues, @NonNull HashMap<String, String> filesToUpload) {
        JsonArray array = new JsonArray();
        for (Reference stepReference : task.getSteps()) {
            Step step;
            try {
                // A step whose type the factory cannot map is printed and skipped.
                step = objectsFactory.createStep(stepReference.getExpandedObjectReference());
            } catch (InstanceObjectTypeNotFoundException e) {
                e.printStackTrace();
                continue;
            }
            if (step.isDisabled()) {
                continue;
            }

            // Form containers produce no response of their own, while their items, seen as form
            // items below, each produce one.
            if (step instanceof FormStep || step instanceof FormSectionStep) {
                continue;
            }

            // Step ids that contain "Confirm", matched with case, are left out of the response.
            if (step.getId().stringRepresentation().contains("Confirm")) {
                continue;
            }

            JsonObject responseObject = new JsonObject();
            responseObject.addProperty("c_step", step.getId().stringRepresentation());
            responseObject.addProperty("type", step.getResponseType());
            StepResult stepResult;
            // A form item's result is nested inside its parent form step's result and is looked up
            // there by the item's own id.
            if (step.isFormItem()) {
                StepResult formStepResult = result.getStepResult(step.getParentStep().getId().stringRepresentation());
                if (formStepResult != null) {
                    stepResult = (StepResult) formStepResult.getResultForIdentifier(step.getId().stringRepresentation());
                } else {
                    stepResult = null;
                }
            } else {
                stepResult = result.getStepResult(step.getId().stringRepresentation());
            }
            if (stepResult != null) {
                // The converter maps the result to response properties such as c_value, according
                // to the step type.
                JsonObject properties = resultConverter.getValueFromRSResultStep(step.getType(), stepResult);
                for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
                    responseObject.add(property.getKey(), property.getValue());
                }
            } else {
                // A step with no result is left out entirely, so no dates, extras or completion
                // flags are set for it.
                continue;
            }
            if (stepResult.getStartDate() != null) {
                try {
                    // Dates use the Long2 format. A ParseException only asserts in debug builds,
                    // and the date field is then left out.
                    responseObject.addProperty("c_start_date", cortexParser.stringFromDate(stepResult.getStartDate(), DateParseFormat.Long2));
                } catch (ParseException e) {
                    AxonUtils.assertDebugMode("Start date cannot be parsed");
                }
            }
            if (stepResult.getEndDate() != null) {
                try {
                    responseObject.addProperty("c_end_date", cortexParser.stringFromDate(stepResult.getEndDate(), DateParseFormat.Long2));
                } catch (ParseException e) {
                    AxonUtils.assertDebugMode("End date cannot be parsed");
                }
            }

            // Steps with no value and no start date are left out; with a start date they are marked as skipped
            if (responseObject.get("c_value") == null) {
                if (stepResult.getStartDate() == null) {
                    continue;
                } else {
                    responseObject.addProperty("c_skipped", true);
                }
            } else if (step.getType() == StepType.ImageCapture && responseObject.get("c_value") != null) {
                String imagePath = responseObject.remove("c_value").getAsString();
                JsonObject image = new JsonObject();
                String mimeType = getMimeType(imagePath);
                String extension = cortexUtils.fileExtensionForMime(mimeType);
                String fileName = UUID.randomUUID() + "." + extension;
                image.addProperty("content", fileName);
                responseObject.add("c_value", image);
                filesToUpload.put(fileName, imagePath);
            }

            // The same extra ids are added to every step response.
            for (Map.Entry<String, String> extra : extraValues.entrySet()) {
                responseObject.addProperty(extra.getKey(), extra.getValue());
            }

            // The loop overwrites the flag, so the last completion or consent review step in task
            // order decides it.
            if (step instanceof CompletionStep) {
                taskCompletionSucceeded = ((CompletionStep) step).getSuccess();
            } else if (step instanceof ConsentReviewStep) {
                taskCompletionSucceeded = responseObject.get("c_value") != null && responseObject.get("c_value").getAsBoolean();
            }
            array.add(responseObject);
        }
        return array;
    }

    /**
     * MimeTypeMap takes the extension from a URL-like string and gives null when no type is
     * registered for it.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Returns the leaf results that carry a value. A result with children is replaced by its
     * flattened children, or is kept itself when none of them yield anything. For example, a form
     * with two answered items gives the two item results, and one whose items are all empty gives
     * the form result. Results with neither children nor a value are dropped.
     */
    private ArrayList<StepResult> flattenResultsRecursively(Collection<StepResult> input) {
        ArrayList<StepResult> output = new ArrayList<>();
        // Items are checked with instanceof, so any element that is not a StepResult is skipped.
        for (Object object : input) {
            if (object instanceof StepResult) {
                StepResult step = (StepResult) object;
                Map map = step.getResults();
                if (map != null && map.size() > 0) {
                    Collection flattenItems = flattenResultsRecursively(map.values());
                    if (flattenItems.size() == 0) {
                        output.add(step);
                    } else {
                        output.addAll(flattenItems);
                    }
                } else if (step.getResult() != null) {
                    output.add(step);
                }
            }
        }
        return output;
    }


    /**
     * Maps step id string to the expanded step instance, only for steps whose c_account_map custom
     * property has a non-null value.
     */
    private Map<String, ObjectInstance> getMappedAccountIdsToSteps(@NonNull Task task) {
        Map ids = new HashMap<>();
        for (Reference reference : task.getSteps()) {
            BaseInstance step = reference.getExpandedObjectReference();
            PropertyInstance accountMappedProperty = (PropertyInstance) step.getCustomProperties().get("c_account_map");
            if (accountMappedProperty != null && accountMappedProperty.getValue() != null) {
                ids.put(step.getId().stringRepresentation(), step);
            }
        }
        return ids;
    }

    /**
     * Builds the consent review step response with c_step and type c_consent_review. It adds
     * c_value from the first flattened result whose identifier matches, ignoring case, together
     * with its dates; with no match it adds c_skipped true instead. It returns null when the task
     * has no review identifier.
     */
    @Nullable
    private JsonObject getConsentResultsAsJsonResponse(@NonNull ConsentTask task, @NonNull ArrayList<StepResult> results) {
        String consentReviewStepId = task.getConsentReviewIdentifier();

        if (TextUtils.isEmpty(consentReviewStepId)) {
            return null;
        }

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("c_step", consentReviewStepId);
        responseObject.addProperty("type", "c_consent_review");

        StepResult consentStepResult = null;
        for (StepResult result : results) {
            if (consentReviewStepId.equalsIgnoreCase(result.getIdentifier())) {
                consentStepResult = result;
                break;
            }
        }
        if (consentStepResult != null) {
            // The review result is read as a Boolean.
            responseObject.addProperty("c_value", (Boolean) consentStepResult.getResult());
            if (consentStepResult.getStartDate() != null) {
                try {
                    responseObject.addProperty("c_start_date", cortexParser.stringFromDate(consentStepResult.getStartDate(), DateParseFormat.Long2));
                } catch (ParseException e) {
                    AxonUtils.assertDebugMode("Start date cannot be parsed for the consent Step.");
                }
            }
            if (consentStepResult.getEndDate() != null) {
                try {
                    responseObject.addProperty("c_end_date", cortexParser.stringFromDate(consentStepResult.getEndDate(), DateParseFormat.Long2));
                } catch (ParseException e) {
                    AxonUtils.assertDebugMode("End date cannot be parsed for the consent Step.");
                }
            }
        } else {
            responseObject.addProperty("c_skipped", true);
        }
        return responseObject;

    }

    /**
     * Collects the ids attached to every response part. Each id is added only when it is
     * non-empty, and c_account only when there is a logged-in user.
     */
    private Map<String, String> getAccountStepResponseInfoValues(@NonNull ObjectId studyId, @NonNull ObjectId taskId) {
        Map<String, String> values = new HashMap<>();
        BaseInstance account = apiClient.getCurrentUser();
        if (account != null && !account.getId().stringRepresentation().isEmpty()) {
            values.put("c_account", account.getId().stringRepresentation());
        }
        String publicUserToken = sessionInfo.getPublicUserToken();
        if (!publicUserToken.isEmpty()) {
            values.put("c_public_user", publicUserToken);
        }
        if (!taskId.stringRepresentation().isEmpty()) {
            values.put("c_task", taskId.stringRepresentation());
        }
        String group = sessionInfo.getCurrentGroupId();
        if (group != null && !group.isEmpty()) {
            values.put("c_group", group);
        }
        if (!studyId.stringRepresentation().isEmpty()) {
            values.put("c_study", studyId.stringRepresentation());
        }
        return values;
    }

    /**
     * The completion flag is computed inside getStepsResultsAsJsonResponse, and
     * createPendingResponse removes it again.
     */
    private PendingResponse createSurveyPendingResponse(@NonNull Task task, TaskResult result, Map<String, String> extraValues) {
        Map<String, String> filesToUpload = new HashMap<>();
        JsonObject taskResponseObject = getStepsResultsAsJsonResponse(task, result, extraValues, (HashMap<String, String>) filesToUpload);
        return createPendingResponse(task.getId(), taskResponseObject, filesToUpload);
    }

    /**
     * Resets the shared flag, fills it by building the step array, then reads it, all while
     * holding the lock on this, so one task's value cannot carry over into another's.
     */
    private synchronized JsonObject getStepsResultsAsJsonResponse(@NonNull Task task, @NonNull TaskResult result, @NonNull Map<String, String> extraValues, @NonNull HashMap<String, String> filesToUpload) {
        taskCompletionSucceeded = false;
        JsonObject taskResponseObject = new JsonObject();
        taskResponseObject.add("c_step_responses", getStepResponsesAsJsonArray(task, result, extraValues, filesToUpload));
        taskResponseObject.addProperty(TASK_COMPLETED_TAG, taskCompletionSucceeded);

        for (Map.Entry<String, String> entry : extraValues.entrySet()) {
            taskResponseObject.addProperty(entry.getKey(), entry.getValue());
        }
        return taskResponseObject;
    }

    private PendingResponse createPendingResponse(ObjectId taskId, JsonObject content, @NonNull Map<String, String> filesToUpload) {
        // Both builders add this key, so it is present here. Removing it keeps it out of the
        // request body.
        boolean taskCompleted = content.remove(TASK_COMPLETED_TAG).getAsBoolean();
        // The same UUID is sent as c_uuid and becomes the pending response's id.
        UUID uuid = UUID.randomUUID();
        content.addProperty("c_uuid", uuid.toString());
        // With no files, the response is created already marked completed with its success flag.
        // With files, completion is sent later by modifyTaskResponse in the MarkComplete phase.
        if (filesToUpload == null || filesToUpload.size() == 0) {
            content.addProperty("c_completed", true);
            content.addProperty("c_success", taskCompleted);
        }
        JsonObject wrappedContent = new JsonObject();
        // The request body wraps the content under c_task_response.
        wrappedContent.add("c_task_response", content);

        // An in-flight or failed response for the same task is reused, and the content just built
        // is then dropped. A new response starts at ResponseCreation and is persisted at once.
        PendingResponse pendingResponse = getPendingResponseWithTaskId(taskId, true);
        if (pendingResponse == null) {
            pendingResponse = new PendingResponse(PendingResponse.UploadPhase.ResponseCreation, uuid, taskId, null, wrappedContent, filesToUpload, null, taskCompleted);
            pendingResponseRepository.persist(pendingResponse);
        }
        return pendingResponse;
    }

    /**
     * Posts the wrapped content to the route resolved from "routes" and "create_task_response",
     * turning the API's response-or-fault pair into one of the two callback calls.
     */
    private void sendTaskStepsResponses(PendingResponse response, @NonNull ObjectOrFaultCallback<Response> callback) {
        String path = cortexUtils.routeFromComponents("routes", "create_task_response");
        apiClient.post(path, null, response.getContent(), (rawResponse, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                callback.onObject(rawResponse);
            }
        });
    }

    /**
     * For each flattened result whose identifier names an account-mapped step, this builds the
     * step and stores its c_value string under the step's mapped property name. Results with no
     * mapping, or no c_value, are ignored, and a later result for the same field overwrites an
     * earlier one.
     */
    private Map<String, String> fieldNamesToValues(Map<String, ObjectInstance> mappedStepDictionary, ArrayList<StepResult> results) {
        Map<String, String> values = new HashMap<>();
        for (StepResult result : results) {
            String identifier = result.getIdentifier();
            ObjectInstance taskStepInstance = mappedStepDictionary.get(identifier);
            if (taskStepInstance != null) {
                Step taskStep;
                try {
                    taskStep = objectsFactory.createStep(taskStepInstance);
                } catch (InstanceObjectTypeNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                String fieldName = taskStep.getMappedToProperty();
                JsonObject contentObject = resultConverter.getValueFromRSResultStep(taskStep.getType(), result);
                if (contentObject != null && contentObject.get("c_value") != null) {
                    values.put(fieldName, contentObject.get("c_value").getAsString());
                }
            }
        }
        return values;
    }

    /**
     * MarkComplete phase. It reports full progress, then sets the server task response to
     * completed with the stored success flag. Success moves the response to Completed and
     * dispatches it again, and a fault moves it to failedResponses.
     */
    private void setCompletedPendingResponse(@NonNull PendingResponse pendingResponse) {
        pendingResponse.log("Completed");
        if (pendingResponse == null) {
            AxonUtils.assertDebugMode("Pending responses cannot be null");
            return;
        }
        notifySendResponseProgress(pendingResponse.getTaskId(), 1.0f);
        modifyTaskResponse(pendingResponse.getTaskResponseId(), true, pendingResponse.getTaskCompletionSucceeded(), new ObjectOrFaultCallback<TaskResponse>() {
            @Override
            public void onObject(TaskResponse object) {
                pendingResponse.setPhase(PendingResponse.UploadPhase.Completed);
                uploadPendingResponse(pendingResponse);
            }

            @Override
            public void onFault(Fault fault) {
                setFailedPendingResponse(pendingResponse, fault);
            }
        });
    }

    /**
     * Runs one phase of a response. The steps run in order: turn away other copies of a response
     * already in flight, persist the current phase so a restart resumes there, leave the failed
     * list, check the gate and join the in-flight list, and then run the phase.
     */
    private void uploadPendingResponse(@NonNull PendingResponse pendingResponse) {
        // A copy reloaded from disk while the same response is in flight is left to the one
        // uploading.
        synchronized (uploadingResponses) {
            int index = uploadingResponses.indexOf(pendingResponse);
            if (index >= 0 && uploadingResponses.get(index) != pendingResponse) {
                return;
            }
        }
        synchronized (this) {
            pendingResponseRepository.persist(pendingResponse);
        }
        synchronized (failedResponses) {
            failedResponses.remove(pendingResponse);
        }

        // Checked again under the lock, because another thread can add an equal copy between the
        // first check and this one.
        synchronized (uploadingResponses) {
            if (!uploadEnabled) {
                uploadingResponses.remove(pendingResponse);
                return;
            }
            if (!uploadingResponses.contains(pendingResponse)) {
                uploadingResponses.add(pendingResponse);
                // The start notification is posted only when the response first joins the
                // in-flight list, not on each later phase pass.
                notifyStartOfSendingResponseToTask(pendingResponse.getTaskId());
            } else if (uploadingResponses.get(uploadingResponses.indexOf(pendingResponse)) != pendingResponse) {
                return;
            }
        }


        PendingResponse.UploadPhase phase = pendingResponse.getUploadPhase();
        // Each phase handler either sets the next phase and calls back into this method, or moves
        // the response to failedResponses.
        switch (phase) {
            case ResponseCreation:
                uploadPendingResponseContent(pendingResponse);
                break;
            case FileUploads:
                uploadPendingResponseFiles(pendingResponse);
                break;
            case MarkComplete:
                setCompletedPendingResponse(pendingResponse);
                break;
            case Completed:
                informCompletedUploadedResponse(pendingResponse);
                break;
        }
    }

    /**
     * Sends c_completed and c_success for a server task response. With a logged-in user it updates
     * the c_task_responses object directly. Otherwise it puts to the public update route, adding
     * the public user token and wrapping the body under taskResponseData next to the task response
     * id.
     */
    private void modifyTaskResponse(@NonNull ObjectId taskResponseId, boolean completed, boolean successfulCompleted, @NonNull ObjectOrFaultCallback<TaskResponse> callback) {
        JsonObject object = new JsonObject();
        object.addProperty("c_completed", completed);
        object.addProperty("c_success", successfulCompleted);
        FastBodyProperty fbp = new FastBodyProperty(object);
        Body body = new Body();
        body.addProperty(fbp);
        if (apiClient.getCurrentUser() != null) {
            apiClient.updateObject("c_task_responses", taskResponseId, body, (object1, fault1) -> {
                if (fault1 != null) {
                    callback.onFault(fault1);
                } else {
                    callback.onObject(objectsFactory.createTaskResponse(object1));
                }
            });
        } else {
            String path = cortexUtils.routeFromComponents("routes", "update_public_response");
            JsonObject content = body.apiRepresentation();
            if (!sessionInfo.getPublicUserToken().isEmpty()) {
                content.addProperty("c_public_user", sessionInfo.getPublicUserToken());
            }
            JsonObject publicUserProperty = new JsonObject();
            publicUserProperty.addProperty("c_task_response", taskResponseId.stringRepresentation());
            publicUserProperty.add("taskResponseData", content);
            apiClient.put(path, null, publicUserProperty, (response, fault) -> {
                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    AxonUtils.getObjectInstanceFromResponseBody(response, new ObjectInstanceParseResponseCallback() {
                        @Override
                        public void onObjectResult(ObjectInstance object) {
                            callback.onObject(objectsFactory.createTaskResponse(object));
                        }

                        @Override
                        public void onFaultResult(Fault fault) {
                            callback.onFault(fault);
                        }
                    });
                }
            });
        }
    }

    /**
     * ResponseCreation phase. It posts the content, stores the returned _id as the task response
     * id, and reads the file upload slots from c_step_responses.data. A reply with no _id, no
     * c_step_responses or no data fails with FAULT_PARSE_ERROR.
     */
    private void uploadPendingResponseContent(PendingResponse pendingResponse) {
        pendingResponse.log("Send Content");
        sendTaskStepsResponses(pendingResponse, new ObjectOrFaultCallback<Response>() {
            @Override
            public void onObject(Response response) {
                JsonObject responseObject = cortexParser.parseOkHttpResponse(response);
                JsonElement responseIdElement = null;
                boolean canCreatePendingResponse = true;
                if (responseObject != null) {
                    responseIdElement = responseObject.get("_id");
                }
                if (responseObject == null || responseIdElement == null) {
                    canCreatePendingResponse = false;
                } else {
                    String objectId = responseIdElement.getAsString();
                    pendingResponse.setTaskResponseId(new ObjectId(objectId));
                    pendingResponseRepository.persist(pendingResponse);
                }

                // When the flag is already false, responseObject may be null, and the
                // short-circuit stops has from being called on it.
                if (!canCreatePendingResponse || !responseObject.has("c_step_responses")) {
                    canCreatePendingResponse = false;
                } else {
                    JsonObject stepResponses = responseObject.getAsJsonObject("c_step_responses");
                    JsonArray data = stepResponses.getAsJsonArray("data");
                    if (data != null) {
                        // Slots are keyed by step response _id, so each step contributes at most
                        // one upload, and a later file value for the same step replaces an earlier
                        // one.
                        Map<String, FileUpload> fileUploads = getFileUploadsByStep(data);
                        List<FileUpload> currentUploads = new ArrayList<>();
                        if (fileUploads.size() > 0) {
                            for (Map.Entry entry : fileUploads.entrySet()) {
                                FileUpload upload = (FileUpload) entry.getValue();
                                currentUploads.add(upload);
                            }
                        }
                        // The stored list is replaced even when it is empty, and persisted so the
                        // file phase can resume after a restart.
                        pendingResponse.setFileUploads(currentUploads);
                        pendingResponseRepository.persist(pendingResponse);
                    } else {
                        canCreatePendingResponse = false;
                    }
                }

                if (canCreatePendingResponse) {
                    if (pendingResponse.hasPendingFileUploads()) {
                        pendingResponse.setPhase(PendingResponse.UploadPhase.FileUploads);
                    } else {
                        // Broadcast that the response was sent with no files left to upload
                        Intent internal_intent = new Intent();
                        // This goes out as a context broadcast with the action
                        // "PendingResponseCompleted", separate from the NotificationCenter
                        // messages.
                        internal_intent.setAction("PendingResponseCompleted");
                        context.sendBroadcast(internal_intent);
                        // With nothing left to upload, the response skips MarkComplete and goes
                        // straight to Completed.
                        pendingResponse.setPhase(PendingResponse.UploadPhase.Completed);
                    }
                    uploadPendingResponse(pendingResponse);
                } else {
                    setFailedPendingResponse(pendingResponse, AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                }
            }

            @Override
            public void onFault(Fault fault) {
                setFailedPendingResponse(pendingResponse, fault);
            }
        });
    }

    /**
     * Maps each server step response _id to the upload for its "content" facet, the same facet
     * name the builders used for image and PDF objects. Values that are not file values add
     * nothing.
     */
    private Map<String, FileUpload> getFileUploadsByStep(JsonArray stepResponses) {
        Map<String, FileUpload> allFileUploads = new HashMap<>();
        for (JsonElement stepResponseObject : stepResponses) {
            JsonObject stepResponseJson = stepResponseObject.getAsJsonObject();
            String stepId = stepResponseJson.get("_id").getAsString();
            List<Object> values = getFileValuesForStepResponse(stepResponseJson);
            for (Object value : values) {
                if (value instanceof PropertyInstance) {
                    PropertyInstance prop = (PropertyInstance) value;
                    if (prop.getValue() instanceof FilePropertyValue) {
                        FileUpload importantUpload = ((FilePropertyValue) prop.getValue()).getUploadForFacet("content");
                        if (importantUpload != null) {
                            allFileUploads.put(stepId, importantUpload);
                        }
                    }
                } else if (value instanceof FilePropertyValue) {
                    FileUpload importantUpload = ((FilePropertyValue) value).getUploadForFacet("content");
                    if (importantUpload != null) {
                        allFileUploads.put(stepId, importantUpload);
                    }
                }
            }
        }
        return allFileUploads;
    }

    /**
     * Prefers c_value. When that is missing or is a Boolean, as on a consent review, the c_file
     * file value is taken instead. The list holds zero or one element.
     */
    private List<Object> getFileValuesForStepResponse(JsonObject input) {
        BaseInstance instance = cortexParser.createObjectInstance(input);
        List<Object> values = new ArrayList<>();
        Object rawValue = instance.valueForPropertyWithName("c_value");
        if (rawValue == null || rawValue instanceof Boolean) {
            rawValue = instance.fileValueWithPropertyName("c_file");
        }
        if (rawValue != null) {
            values.add(rawValue);
        }
        return values;
    }

    /**
     * Looks the response up in the in-flight list by task id, so it may find an equal instance
     * other than the argument, and moves it to failedResponses. The failure notification is posted
     * whether or not a response was found.
     */
    private void setFailedPendingResponse(PendingResponse pendingResponse, Fault fault) {
        PendingResponse response = filterPendingResponseForTaskId(pendingResponse.getTaskId(), uploadingResponses);
        if (response != null) {
            synchronized (failedResponses) {
                failedResponses.add(response);
            }
            synchronized (uploadingResponses) {
                uploadingResponses.remove(response);
            }
        }
        notifySendResponseTaskFailed(pendingResponse.getTaskId(), fault);
    }

    /**
     * FileUploads phase. All uploads start at once and their callbacks count results under
     * lockObject. After every file has reported, all successes lead to MarkComplete. A failure
     * with a 403 fault, or with no fault, goes back to ResponseCreation, and any other fault fails
     * the response. For example, with three files, two successes and one 403 send the content
     * again.
     */
    private void uploadPendingResponseFiles(@NonNull PendingResponse pendingResponse) {
        pendingResponse.log("Send File Uploads");
        final Object lockObject = new Object();

        // With no files to send, the response moves straight to MarkComplete.
        int totalFilesToUpload = pendingResponse.getFileUploads().size();
        if (totalFilesToUpload == 0) {
            pendingResponse.setPhase(PendingResponse.UploadPhase.MarkComplete);
            uploadPendingResponse(pendingResponse);
            return;
        }
        List<FileUpload> failedUploads = new ArrayList<>();
        List<FileUpload> successUploadsList = new ArrayList<>();

        // The loop runs over an array copy, because successful callbacks remove files from the
        // response's own list.
        for (final FileUpload uploadedFile : pendingResponse.getFileUploads().toArray(new FileUpload[0])) {
            // The bytes are fetched from the pending response by the upload's file name.
            byte[] data = pendingResponse.getFile(uploadedFile.getFileName());
            apiClient.uploadData(data, uploadedFile, new ObjectFaultCallback<Boolean>() {
                @Override
                public void call(Boolean object, Fault fault) {
                    if (object) {
                        String fileName = uploadedFile.getFileName();
                        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
                        // A PDF upload is also saved into the consent documents folder, and its
                        // local path is announced once saved.
                        if (extension.equalsIgnoreCase("pdf")) {
                            String pdfPath = saveUploadedConsentPdfAndGetPath(fileName, data);
                            if (pdfPath != null) {
                                notifyConsentPDFReady(pendingResponse.getTaskId(), pdfPath);
                            }
                        }
                        synchronized (lockObject) {
                            successUploadsList.add(uploadedFile);
                        }
                        synchronized (pendingResponse) {
                            // Removing and persisting under the response's lock means a resumed
                            // upload skips files already sent.
                            pendingResponse.removeUploadedFile(uploadedFile.getFileName());
                            pendingResponseRepository.persist(pendingResponse);
                        }
                    } else {
                        synchronized (lockObject) {
                            failedUploads.add(uploadedFile);
                        }
                    }
                    validateTotalUploads(fault);
                }

                private void validateTotalUploads(@Nullable Fault fault) {
                    synchronized (lockObject) {
                        // Nothing happens until the failure count plus the success count reaches
                        // the total, that is, until every file's callback has reported.
                        if (failedUploads.size() + successUploadsList.size() == totalFilesToUpload) {
                            if (failedUploads.size() == 0) {
                                pendingResponse.setPhase(PendingResponse.UploadPhase.MarkComplete);
                                uploadPendingResponse(pendingResponse);
                            } else {
                                if (fault != null) {
                                    // The fault code is compared as a string with "403".
                                    if (fault.getCode().equalsIgnoreCase(Integer.toString(HttpURLConnection.HTTP_FORBIDDEN))) {
                                        pendingResponse.setPhase(PendingResponse.UploadPhase.ResponseCreation);
                                        uploadPendingResponse(pendingResponse);
                                    } else {
                                        setFailedPendingResponse(pendingResponse, fault);
                                    }
                                } else {
                                    pendingResponse.setPhase(PendingResponse.UploadPhase.ResponseCreation);
                                    uploadPendingResponse(pendingResponse);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The path is returned only when the copy was written. Write errors are printed and give null.
     */
    private String saveUploadedConsentPdfAndGetPath(String fileName, byte[] data) {
        // With no consent directory, null is returned and nothing is written.
        String directoryPath = getConsentDocumentsPathForCurrentUser();
        if (directoryPath != null) {
            directoryPath = directoryPath + "/" + fileName;
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(directoryPath);
                outputStream.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                directoryPath = null;
            } catch (IOException e) {
                e.printStackTrace();
                directoryPath = null;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return directoryPath;
    }

    @Nullable
    private PendingResponse getPendingResponseForUploadingFileName(@NonNull String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        // Failed responses are searched as well, so progress can still be matched to them.
        List<PendingResponse> responses = getAllPendingResponses(true);
        for (PendingResponse response : responses) {
            if (response.hasFileUploadWithFileName(fileName)) {
                return response;
            }
        }
        return null;
    }

    @Nullable
    private PendingResponse getPendingResponseWithTaskId(@NonNull ObjectId taskId, boolean considerFailedResponses) {
        if (taskId == null || taskId.stringRepresentation().isEmpty()) {
            return null;
        }
        List<PendingResponse> responses = getAllPendingResponses(considerFailedResponses);
        for (PendingResponse response : responses) {
            if (response.getTaskId().stringRepresentation().equalsIgnoreCase(taskId.stringRepresentation())) {
                return response;
            }
        }
        return null;
    }

    @NonNull
    private List<PendingResponse> getAllPendingResponses(boolean includingFailed) {
        List<PendingResponse> all = new ArrayList<>();
        synchronized (uploadingResponses) {
            if (uploadingResponses.size() > 0) {
                all.addAll(uploadingResponses);
            }
        }
        if (includingFailed) {
            synchronized (failedResponses) {
                if (failedResponses.size() > 0) {
                    all.addAll(failedResponses);
                }
            }
        }
        return all;
    }

    @Nullable
    private PendingResponse filterPendingResponseForTaskId(@NonNull ObjectId taskId, @NonNull Collection<PendingResponse> responses) {
        if (taskId == null || taskId.stringRepresentation().isEmpty() || responses == null) {
            return null;
        }
        synchronized (responses) {
            for (PendingResponse pendingResponse : responses) {
                if (pendingResponse.getTaskId().stringRepresentation().equalsIgnoreCase(taskId.stringRepresentation())) {
                    return pendingResponse;
                }
            }
        }
        return null;
    }


    /************************************ Public Methods *************************************/

    @Override
    public ArrayList<String> getUploadingResponseTaskIds() {
        ArrayList<String> ids = new ArrayList<>();
        synchronized (uploadingResponses) {
            for (PendingResponse pendingResponse : uploadingResponses) {
                ids.add(pendingResponse.getTaskId().stringRepresentation());
            }
        }
        return ids;
    }

    @Override
    public ArrayList<String> getFailedResponseTaskIds() {
        ArrayList<String> ids = new ArrayList<>();
        synchronized (failedResponses) {
            for (PendingResponse pendingResponse : failedResponses) {
                ids.add(pendingResponse.getTaskId().stringRepresentation());
            }
        }
        return ids;
    }

    @Override
    public void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver) {
        notificationCenter.registerObserver(observer, "kPrepareTaskResponseNotification", receiver);
        notificationCenter.registerObserver(observer, "kProgressToTaskResponseNotification", receiver);
        notificationCenter.registerObserver(observer, "kStartedToSendResponseToTaskNotification", receiver);
        notificationCenter.registerObserver(observer, "kFailedToSendResponseToTaskNotification", receiver);
        notificationCenter.registerObserver(observer, "kCompletedResponseToTaskNotification", receiver);
        notificationCenter.registerObserver(observer, "kGeneratedConstentPDFkNotification", receiver);
    }

    @Override
    public void discardAllFailedTasks() {
        synchronized (failedResponses) {
            failedResponses.clear();
        }
    }


    /**
     * Reads the sign-up fields from the mapped answers: first and last name through APIPathFactory
     * paths, email, mobile, password, date of birth, gender, role, token and image path. It signs
     * up under the session's public user token, or fails with FAULT_PUBLIC_USER_REQUIRED when that
     * token is empty.
     */
    private void registerAccount(Map<String, String> data, ObjectOrFaultCallback<Account> callback) {
        String name = data.get((APIPathFactory.createPathWithComponents("name", "first")));
        String lastName = data.get((APIPathFactory.createPathWithComponents("name", "last")));
        String mail = data.get("email");
        String mobile;
        // A missing mobile becomes an empty string, which signUp leaves out of the account. On
        // Lollipop and later the number is formatted for the default locale's country.
        if (data.get("mobile") == null)
            mobile = "";
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mobile = PhoneNumberUtils.formatNumber(data.get("mobile"), Locale.getDefault().getCountry());
        else
            mobile = PhoneNumberUtils.formatNumber(data.get("mobile"));
        String password = data.get("password");
        Date dob = null;
        try {
            // A date that cannot be parsed is printed and left null.
            if (data.get("dob") != null) {
                dob = AxonUtils.dateFromString(data.get("dob"), true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String gender = data.get("gender");
        if (gender != null && !gender.isEmpty()) {
            // Parsing and then re-serializing the gender normalizes how it is spelled.
            gender = Gender.stringFromGender(Gender.genderFromString(gender), false);
        }
        String role = data.get("role");
        String invitationToken = data.get("token");
        String imagePath = data.get("image");
        Bitmap image = null;
        // The image is decoded only when the file exists at the given path.
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            }
        }

        Map<String, Object> customProperties = new HashMap<>();
        for (String key : data.keySet()) {
            // Only keys starting with c_ are kept, except c_task. For example, c_consent is kept
            // and c_task is dropped, since the task id is passed on its own.
            if (key.startsWith("c_") && !key.equals("c_task")) {
                customProperties.put(key, data.get(key));
            }
        }

        String publicUserToken = sessionInfo.getPublicUserToken();
        String taskId = data.get("c_task");

        if (!publicUserToken.isEmpty()) {
            signUp(new ObjectId(publicUserToken), invitationToken, name, lastName, mail, mobile, password, taskId, gender, dob, role, null, image, customProperties, callback);

        } else {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_PUBLIC_USER_REQUIRED", null));
        }
    }


    /**
     * Checks the required fields, builds the account JSON, and posts it with the public user id
     * and task id to the research_register route. On success it stores the returned group, logs in
     * with the same credentials, and starts the profile image upload.
     */
    private void signUp(@NonNull ObjectId userId, @Nullable String invitationToken, @NonNull String firstName, @NonNull String lastName, @NonNull String email, @NonNull String mobile, @NonNull String password, @Nullable String taskId, @Nullable String gender, @Nullable Date dob, @Nullable String role, @Nullable AccountInfo info, @Nullable Bitmap image, @Nullable Map<String, Object> customProperties, ObjectOrFaultCallback<Account> callback) {
        // Empty required fields fail with FAULT_INCOMPLETE_PARAMS; without a callback the method
        // just returns.
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty() || callback == null) {
            if (callback != null) {
                callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_INCOMPLETE_PARAMS", null));
            }
            return;
        }
        JsonObject name = new JsonObject();
        name.addProperty("first", firstName);
        name.addProperty("last", lastName);

        JsonObject account = new JsonObject();
        account.add("name", name);
        account.addProperty("password", password);
        account.addProperty("email", email);
        if (gender != null && !gender.isEmpty()) {
            account.addProperty("gender", gender);
        }
        if (!mobile.isEmpty()) {
            account.addProperty("mobile", mobile);
        }

        if (dob != null) {
            try {
                account.addProperty("dob", cortexParser.stringFromDate(dob, DateParseFormat.YYYY_MM_DD));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (role != null) {
            account.addProperty("role", role);
        }
        if (info != null) {
            account.add("profile", info.apiFormat());
        }
        if (invitationToken != null) {
            account.addProperty("token", invitationToken);
        }

        // The location entry names the device model and is marked as not single-use.
        JsonObject location = new JsonObject();
        location.addProperty("locationName", Build.MODEL);
        location.addProperty("singleUse", false);
        account.add("location", location);

        // A token held by apiClient replaces the one passed in, and it is cleared right after, so
        // it is used for one sign-up only.
        if (apiClient.getInvitationToken() != null && !apiClient.getInvitationToken().isEmpty()) {
            account.addProperty("token", apiClient.getInvitationToken());
            apiClient.setInvitationToken(null);
        }

        // "image.jpg" is a name only. After login it is used to find the account's upload slot for
        // the real bytes.
        if (image != null) {
            JsonObject object = new JsonObject();
            object.addProperty("content", "image.jpg");
            account.add("image", object);
        }

        if (customProperties != null) {
            for (Map.Entry<String, Object> entry : customProperties.entrySet()) {
                // serializeNulls makes a null custom value appear as JSON null instead of being
                // dropped.
                Gson gson = new GsonBuilder().serializeNulls().create();
                JsonElement element = gson.toJsonTree(entry.getValue());
                account.add(entry.getKey(), element);
            }
        }

        JsonObject content = new JsonObject();
        content.add("account", account);
        content.addProperty("c_public_user", userId.stringRepresentation());
        if (taskId != null) {
            content.addProperty("c_task", taskId);
        }

        String path = cortexUtils.routeFromComponents("routes", "research_register");


        apiClient.post(path, null, content, new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response object, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    AxonUtils.getJSonObjectFromResponseBody(object, new JSonObjectParseResponseCallback() {
                        @Override
                        public void onObjectResult(JsonObject object) {
                            // The group id from data.c_group._id is stored in the session, and
                            // getAccountStepResponseInfoValues later sends it as c_group.
                            JsonObject data = object.getAsJsonObject("data");
                            JsonObject groupObject = data.getAsJsonObject("c_group");
                            if (groupObject != null) {
                                JsonElement groupIdElement = groupObject.get("_id");
                                String group = groupIdElement.getAsString();
                                sessionInfo.setCurrentGroupId(group);
                            }

                            // Logging in makes getCurrentUser return the new account, whose image
                            // property holds the upload slot used below.
                            apiClient.login(email, password, null, false, new ObjectFaultCallback<Account>() {
                                @Override
                                public void call(Account object, Fault fault) {
                                    if (fault != null) {
                                        callback.onFault(fault);
                                    } else {
                                        if (image != null && apiClient.getCurrentUser().getImage() != null) {
                                            FileUpload upload = apiClient.getCurrentUser().getImage().getUploadForFile("image.jpg");
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            // The bitmap is compressed to JPEG at quality 90
                                            // before uploading.
                                            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                            byte[] data = stream.toByteArray();

                                            // The image upload result is ignored, and the caller
                                            // is told of success without waiting for it.
                                            apiClient.uploadData(data, upload, new ObjectFaultCallback<Boolean>() {
                                                @Override
                                                public void call(Boolean object, Fault fault) {

                                                }
                                            });

                                            // The bitmap is also cached locally under the image
                                            // facet, and the cache result is ignored.
                                            apiClient.getCurrentUser().getImage().getFacet(upload.getName()).cacheImage(image, Bitmap.CompressFormat.JPEG, cached -> {
                                            });
                                        }
                                        callback.onObject(object);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFaultResult(Fault fault) {
                            callback.onFault(fault);
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getConsentDocumentsPathForCurrentUser() {
        // Appends a fixed subdirectory name to the session's output directory for the current
        // user, creating that one directory level when it is missing. It returns null when the
        // session has no output directory.
        String filesPath = sessionInfo.getOutputDirectoryForCurrentUser();
        if (filesPath != null) {
            filesPath = filesPath + "/oqwierhqwodhfasd";
            File consentDirectory = new File(filesPath);
            if (!consentDirectory.exists()) {
                consentDirectory.mkdir();
            }
        }
        return filesPath;
    }

    /**
     * Private constructor, so only the outer class creates it. Its one override delegates
     * unchanged to RSResponseConverter.
     */
    public class RSResultConverter extends RSResponseConverter {
        private RSResultConverter() {
        }


        @Override
        public JsonObject getValueFromRSResultStep(@NonNull StepType type, @NonNull StepResult stepResult) {
            return super.getValueFromRSResultStep(type, stepResult);
        }
    }

    /**
     * Private constructor, so only the outer class creates it. Both overrides delegate unchanged
     * to AxonObjectFactory.
     */
    public class ResponseObjectFactory extends AxonObjectFactory {
        private ResponseObjectFactory() {

        }

        @Override
        public Step createStep(@NonNull ObjectInstance object) throws InstanceObjectTypeNotFoundException {
            return super.createStep(object);
        }

        @Override
        public TaskResponse createTaskResponse(ObjectInstance object) {
            return super.createTaskResponse(object);
        }
    }
}
