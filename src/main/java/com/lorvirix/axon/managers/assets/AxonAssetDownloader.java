/*
 * Downloads the files referenced by task steps into a local output directory and reports progress
 * through broadcast notifications. start loads the task list (public information when no user is
 * signed in, otherwise the current user's group tasks). getStepsFilesFromTasks then builds Step
 * objects for the supported step types and collects their file facets. downloadFiles skips files
 * already on disk and fetches the rest asynchronously, either over HTTP from a URL or from an API
 * path. The volatile fetching flag is the shared state: it blocks a second start while a run is
 * active, stops further downloads and callbacks once cleared, and is reset when the run ends.
 */
package com.lorvirix.axon.managers.assets;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.lorvirix.axon.AxonObjectFactory;
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.managers.UserTaskManager;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.step.ConsentSectionStep;
import com.lorvirix.axon.model.step.ImageCaptureStep;
import com.lorvirix.axon.model.step.ImageChoiceStep;
import com.lorvirix.axon.model.step.InstructionStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.model.step.WebViewStep;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class for downloading all the step assets files in background as soon as possible.
 */
public class AxonAssetDownloader implements AssetDownloader {

    /**
     * Class for creating all the different types of steps.
     */
    public class StepObjectFactory extends AxonObjectFactory {
        /**
         * Private, so only code of the enclosing downloader creates it; as an inner class each
         * instance also holds a reference to its downloader.
         */
        private StepObjectFactory() {
        }

        public List<Step> createInstances(@NonNull List<ObjectInstance> objectInstances)
                throws ObjectCreationException {
            // Fixes the target type to Step so callers get a typed step list from raw instances;
            // any creation error is passed up as ObjectCreationException.
            return super.createInstances(Step.class, objectInstances);
        }

        /**
         * Delegates to the parent factory; the type-not-found exception is caught per step in
         * getStepsFilesFromTasks, so one unknown step does not stop the scan.
         */
        @Override
        public Step createStep(@NonNull ObjectInstance objectInstance)
                throws InstanceObjectTypeNotFoundException {
            return super.createStep(objectInstance);
        }
    }

    public final APIClient apiClient;
    public final UserTaskManager taskManager;
    public final NotificationCenter notificationCenter;
    /**
     * Volatile because start sets it on the caller's thread while download callbacks read and
     * clear it; it stays true from start until the run ends, whether by success or by fault.
     */
    public volatile boolean fetching = false;
    /**
     * Directory that files are checked against and saved into; downloadFiles also takes it as a
     * parameter, but the save calls read this field.
     */
    public final String outputPath;

    public AxonAssetDownloader(APIClient apiClient,
                               UserTaskManager taskManager,
                               NotificationCenter notificationCenter,
                               String outputPath) {

        this.apiClient = apiClient;
        this.taskManager = taskManager;
        this.notificationCenter = notificationCenter;
        this.outputPath = outputPath;
    }

    @Override
    public void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver) {
        // The same receiver is registered for all four downloader notifications on the injected
        // center.
        notificationCenter.registerObserver(observer, NotificationStartedDownloadingStepImages, receiver);
        notificationCenter.registerObserver(observer, NotificationDidDownloadedFileNotification, receiver);
        notificationCenter.registerObserver(observer, NotificationDidReceiveFault, receiver);
        notificationCenter.registerObserver(observer, NotificationDidEndDownloadingStepsImages, receiver);
    }

    @Override
    public void start() {
        // A call made while a run is active does nothing, and no second run is queued.
        if (!fetching) {
            fetching = true;
            // Posted before the task fetch, so observers see the start even when the fetch then
            // fails.
            notifyStartedStartedDownloadingStepImages();
            GroupTasksFlowRulesCallback callback = new GroupTasksFlowRulesCallback() {
                @Override
                public void onResult(List<Task> tasks, List<TaskAssignment> assignmentList) {
                    List<Facet> fileFacets = getStepsFilesFromTasks(tasks);
                    downloadFiles(fileFacets, outputPath);
                }

                @Override
                public void onFault(Fault fault) {
                    // A fault while fetching tasks ends the run: the fault is broadcast first,
                    // then fetching is cleared and the end notification is posted.
                    setFetchingAssetsFinishedWithFault(fault);
                }
            };
            // Without a signed-in user only public group tasks can be read, so asset discovery
            // falls back to the public download.
            if (apiClient.getCurrentUser() == null) {
                taskManager.downloadPublicInformation(callback);
            } else {
                taskManager.fetchCurrentUserGroupTasks(callback);
            }
        }
    }

    private void setFetchingAssetsFinishedWithFault(@NonNull Fault fault) {
        // A null fault still ends the run, just without a fault broadcast.
        if (fault != null) {
            notifyFailure(fault);
        }
        setFetchingAssetsFinished();
    }

    private void setFetchingAssetsFinished() {
        // Cleared before the end notification, so an observer that reacts by calling start again
        // can begin a new run.
        fetching = false;
        notifyDidEndDownloadingStepsImages();
    }

    /**
     * Adapts the API client's combined object-or-fault callback to the two-method callback that
     * downloadFiles uses; a non-null fault takes precedence over any object.
     */
    private void downloadFileFromPath(@NonNull String path, ObjectOrFaultCallback<InputStream> callback) {
        apiClient.downloadFileAtPath(path, new ObjectFaultCallback<InputStream>() {
            @Override
            public void call(InputStream object, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    callback.onObject(object);
                }
            }
        });
    }

    private void downloadFileFromUrl(@NonNull String url, ObjectOrFaultCallback<InputStream> callback) {
        // A new client is made for each file; enqueue returns at once and the callback runs later
        // on an OkHttp worker thread.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException is dropped, so observers get only the generic download fault
                // with no message.
                callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED", null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only successful HTTP responses reach onObject. Error statuses and transport
                // errors become FAULT_DOWNLOAD_FAILED.
                try {
                    if (!response.isSuccessful()) {
                        callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED", null));
                        return;
                    }
                    // onObject must finish reading the stream before it returns, because the
                    // finally block closes the response and its body right afterwards.
                    InputStream stream = response.body().byteStream();
                    callback.onObject(stream);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void downloadFiles(@NonNull List<Facet> files, @NonNull String outputPath) {
        final List<Facet> downloadingFacets = new ArrayList<>();
        // Every missing file is pending before the first download starts, so a download that ends
        // early can't drain the set and end the fetch while the loop still has files to issue.
        for (Facet file : files) {
            if (!AxonUtils.fileExists(outputPath, file.getFilename())) {
                downloadingFacets.add(file);
            }
        }
        // Fixed copy used for the loop's membership test, because download callbacks on other
        // threads shrink downloadingFacets while the loop is still running.
        final List<Facet> missingFacets = new ArrayList<>(downloadingFacets);
        boolean allFilesExist = true;
        for (final Facet file : files) {

            // Once a run has ended, no further downloads are issued, and files the loop has not
            // reached are neither fetched nor reported.
            if (!fetching)
                return;

            if (missingFacets.contains(file)) {
                allFilesExist = false;
                ObjectOrFaultCallback<InputStream> callback = new ObjectOrFaultCallback<InputStream>() {
                    @Override
                    public void onFault(Fault fault) {

                        // Results that arrive after the run has ended are ignored, so they cannot
                        // broadcast again or finish the run a second time.
                        if (!fetching)
                            return;

                        // A failed file still counts as done: it leaves the pending set, and if it
                        // was the last one the run ends normally.
                        notifyFailure(fault);
                        synchronized (downloadingFacets) {
                            downloadingFacets.remove(file);
                            if (downloadingFacets.size() == 0) {
                                setFetchingAssetsFinished();
                            }
                        }
                    }

                    @Override
                    public void onObject(InputStream stream) {

                        if (!fetching)
                            return;

                        // The lock makes the remove, save and size check a single step for each
                        // file, so the empty check cannot interleave with another callback's
                        // removal.
                        synchronized (downloadingFacets) {
                            downloadingFacets.remove(file);
                            try {
                                // Images are decoded and re-saved as bitmaps; files of any other
                                // MIME type are written from the raw stream.
                                if (file.getMime().startsWith("image")) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    AxonUtils.saveBitmapFile(AxonAssetDownloader.this.outputPath,
                                            file.getFilename(), bitmap);
                                } else {
                                    AxonUtils.saveInputStreamAsFile(file.getFilename(), stream,
                                            AxonAssetDownloader.this.outputPath);
                                }
                                notifyFileDownloaded(file);
                            } catch (Exception e) {
                                // A save error is broadcast as a file-save fault, but the file
                                // still counts as done, so it cannot keep the run open.
                                notifyFailure(AxonUtils.createLegacyAxonFault(
                                        "FAULT_FILE_SAVE_ERROR", null));
                            }

                            if (downloadingFacets.size() == 0) {
                                setFetchingAssetsFinished();
                            }
                        }
                    }
                };
                // A facet that has a URL is fetched directly over HTTP; otherwise its path is
                // downloaded through the API client.
                if (file.getUrl() != null) {
                    downloadFileFromUrl(file.getUrl(), callback);
                } else {
                    downloadFileFromPath(file.getPath(), callback);
                }
            } else {
                // Files already on disk are reported as downloaded straight away, so observers are
                // also told about files that were cached earlier.
                notifyFileDownloaded(file);
            }
        }
        // With nothing to download, including an empty list, no callback would ever end the run,
        // so it ends here. Example: A and B on disk and C missing makes allFilesExist false, and
        // C's callback ends the run when the pending set drops from one to zero.
        if (allFilesExist)
            setFetchingAssetsFinished();
    }

    @NonNull
    private List<Facet> getStepsFilesFromTasks(@NonNull List<Task> tasks) {
        StepObjectFactory factory = new StepObjectFactory();
        List<Facet> files = new ArrayList<>();

        for (Task t : tasks) {

            for (Reference r : t.getSteps()) {
                ObjectInstance stepInstance = r.getExpandedObjectReference();
                // The type is read from the raw c_type property before any Step is built, so only
                // steps of the listed types are turned into objects.
                String typeProperty = stepInstance.stringValueWithPropertyName("c_type");
                StepType stepType = StepType.getStepTypeFromString(typeProperty);
                boolean stepsWithImages =
                        (stepType == StepType.ImageChoice ||
                                stepType == StepType.Instruction ||
                                stepType == StepType.ImageCapture ||
                                stepType == StepType.ConsentSection ||
                                stepType == StepType.BarcodeScanner ||
                                stepType == StepType.WebView);
                if (stepsWithImages) {
                    try {
                        Step step = factory.createStep(stepInstance);
                        List<Facet> stepFiles = filesFromStep(step);
                        files.addAll(stepFiles);
                    } catch (InstanceObjectTypeNotFoundException e) {
                        // A step whose type has no known class is logged and skipped; the
                        // remaining steps and tasks are still scanned.
                        e.printStackTrace();
                    }
                }
            }
        }
        return files;
    }

    @NonNull
    private List<Facet> filesFromStep(@NonNull Step step) {
        List<Facet> stepFiles = new ArrayList<>();
        // Single-file step types set this variable, list-file types add to stepFiles directly, and
        // a null single file adds nothing.
        Facet file = null;
        if (step.getType() == StepType.Instruction) {
            InstructionStep instructionStep = (InstructionStep) step;
            file = instructionStep.getFile();

        } else if (step.getType() == StepType.ImageChoice) {
            ImageChoiceStep imageChoiceStep = (ImageChoiceStep) step;
            stepFiles.addAll(imageChoiceStep.getFiles());

        } else if (step.getType() == StepType.ImageCapture) {
            ImageCaptureStep imageCaptureStep = (ImageCaptureStep) step;
            file = imageCaptureStep.getTemplateFile();

        } else if (step.getType() == StepType.ConsentSection) {
            ConsentSectionStep consentStep = (ConsentSectionStep) step;
            file = consentStep.getFile();
        } else if (step.getType() == StepType.WebView) {
            WebViewStep webViewStep = (WebViewStep) step;
            stepFiles.addAll(webViewStep.getFiles());
        }
        if (file != null) {
            stepFiles.add(file);
        }
        return stepFiles;
    }

    private void notifyDidEndDownloadingStepsImages() {
        NotificationCenter center = NotificationCenter.defaultCenter();
        center.postNotification(NotificationDidEndDownloadingStepsImages, null);
    }

    private void notifyStartedStartedDownloadingStepImages() {
        NotificationCenter center = NotificationCenter.defaultCenter();
        center.postNotification(NotificationStartedDownloadingStepImages, null);
    }

    private void notifyFileDownloaded(@NonNull Facet file) {
        NotificationCenter center = NotificationCenter.defaultCenter();
        HashMap<String, Object> data = new HashMap<>();
        // Observers read the file name under the key "file".
        data.put("file", file.getFilename());
        center.postNotification(NotificationDidDownloadedFileNotification, data);
    }

    private void notifyFailure(Fault fault) {
        NotificationCenter center = NotificationCenter.defaultCenter();
        HashMap<String, Object> data = new HashMap<>();
        // With a null fault the notification is still posted, with an empty data map.
        if (fault != null) {
            data.put("code", fault.getCode());
            data.put("message", fault.getMessage());
        }
        center.postNotification(NotificationDidReceiveFault, data);
    }
}
