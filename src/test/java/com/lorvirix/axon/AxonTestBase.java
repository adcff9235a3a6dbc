/*
 * Base for Robolectric tests of the SDK. initialize builds a TestBackend with the cortex and axon
 * Koin modules, takes MDAxon from Koin, and initializes it against the backend's URL, org code and
 * client key. Tests then call logIn, task or fetchTasks, and build answers with answer and result.
 * The upload helpers register an observer on the response uploader before sending, then poll with
 * TestBackend.waitUntil until an end notification arrives. close shuts the backend after each
 * test.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.axon.di.AxonModuleKt;
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.di.CortexModuleKt;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.testsupport.TestBackend;

import org.junit.After;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MDAxon as the Koin modules wire it (cortexModule + axonModule), against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class AxonTestBase {

    protected TestBackend backend;
    protected MDAxon axon;

    /** Starts the server and Koin and initializes the SDK for the given study. */
    protected void initialize(String studyId) throws Exception {
        // The backend is given both modules first; MDAxon is looked up from Koin only after it
        // exists.
        backend = new TestBackend(CortexModuleKt.getCortexModule(), AxonModuleKt.getAxonModule());
        axon = KoinJavaComponent.get(MDAxon.class);
        AxonConfig config = new AxonConfig.Builder().studyId(studyId).baseUrl(backend.server.baseUrl())
                .orgName(backend.orgCode()).clientKey(backend.clientKey()).build();
        AxonOutcome<Void> initialized = new AxonOutcome<>();
        axon.initialize(backend.app, config, initialized);
        // Blocks until the initialize callback fires and fails the test on a fault.
        initialized.ok();
    }

    /** The open study of the seed. */
    protected void initialize() throws Exception {
        initialize(seedString("studyId"));
    }

    @After
    public void close() {
        // backend stays null when a test fails before initialize ran.
        if (backend != null) {
            backend.close();
        }
    }

    protected static String seedString(String key) throws Exception {
        // Reads the seed file on each call; a missing key makes get return null and getAsString
        // throw.
        return new JsonParser().parse(Files.readString(TestBackend.SEED)).getAsJsonObject().get(key).getAsString();
    }

    /** Logs in as the seeded participant. */
    protected Account logIn() {
        JsonObject account = backend.seeded("accounts");
        AxonOutcome<Account> login = new AxonOutcome<>();
        // Uses the seeded account's credentials; ok() returns the Account or fails the test on a
        // fault.
        axon.logIn(account.get("email").getAsString(), account.get("password").getAsString(), null, login);
        return login.ok();
    }

    /** Fetches the user's tasks and gives those that are ready. */
    protected List<Task> fetchTasks() {
        List<List<Task>> ended = new ArrayList<>();
        // Keyed by this so it can be removed after the wait; a fault notification throws inside
        // the receiver.
        axon.getTaskManager().addObserverToAllNotifications(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Serializable object = intent.getSerializableExtra("object");
                if ("kDidEndGettingUserTasksNotification".equals(intent.getAction())) {
                    ended.add((List<Task>) object);
                } else if ("kDidReceiveAFaultGettingUserTasksNotification".equals(intent.getAction())) {
                    throw new AssertionError("Fetching tasks failed: " + ((Map<?, ?>) object).get("message"));
                }
            }
        });
        axon.getTaskManager().fetchUserTasks();
        TestBackend.waitUntil(() -> !ended.isEmpty());
        // Removing the observer lets a later fetchTasks start with a single fresh observer.
        NotificationCenter.defaultCenter().removeObserver(this);
        // Exactly one end notification is expected per fetch.
        assertEquals(1, ended.size());
        return ended.get(0);
    }

    protected static List<String> ids(List<Task> tasks) {
        List<String> ids = new ArrayList<>();
        for (Task task : tasks) {
            ids.add(task.getId().stringRepresentation());
        }
        // Natural order, so tests compare ids regardless of the order the server returns.
        ids.sort(null);
        return ids;
    }

    /** Every task of the user's group, ready or not. */
    protected Task task(String id) {
        List<Task> all = new ArrayList<>();
        GroupTasksFlowRulesCallback callback = new GroupTasksFlowRulesCallback() {
            @Override
            public void onResult(List<Task> tasks, List<TaskAssignment> rules) {
                all.addAll(tasks);
            }

            @Override
            public void onFault(Fault fault) {
                throw new AssertionError(fault.getMessage());
            }
        };
        // Without a logged-in user, the group tasks come from the study's public information.
        if (axon.getCortex().getCurrentUser() == null) {
            axon.getTaskManager().downloadPublicInformation(callback);
        } else {
            axon.getTaskManager().fetchCurrentUserGroupTasks(callback);
        }
        TestBackend.waitUntil(() -> !all.isEmpty());
        // Returns the one task with the given id; get() throws when none has it.
        return all.stream().filter(t -> t.getId().stringRepresentation().equals(id)).findFirst().get();
    }

    protected static StepResult<Object> answer(String stepId, Object value) {
        StepResult<Object> result = new StepResult<>(new Step(stepId));
        result.setResult(value);
        return result;
    }

    protected static TaskResult result(StepResult<?>... answers) {
        TaskResult result = new TaskResult();
        for (StepResult<?> answer : answers) {
            // Keyed by step id, so a repeated step id keeps only the last answer.
            result.getResults().put(answer.getIdentifier(), answer);
        }
        return result;
    }

    /** Collects the names of the notifications that end uploads (completed or failed). */
    protected List<String> uploadEnds() {
        List<String> ends = new ArrayList<>();
        // The list is the observer key; only actions starting with kCompleted or kFailed are kept,
        // e.g. kCompletedResponseToTaskNotification.
        axon.getResponseUploader().addObserverToAllNotifications(ends, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith("kCompleted") || intent.getAction().startsWith("kFailed")) {
                    ends.add(intent.getAction());
                }
            }
        });
        return ends;
    }

    /** Waits for the first upload to end and gives the notification's name. */
    protected static String awaitEnd(List<String> ends) {
        TestBackend.waitUntil(() -> !ends.isEmpty());
        // Only the first end counts; ends that arrive later stay in the list.
        return ends.get(0);
    }

    /** Sends the result and gives the name of the notification that ended the upload. */
    protected String send(Task task, TaskResult result) {
        // Registered before sending, so an end fired during sendResponse is not missed.
        List<String> ends = uploadEnds();
        axon.getResponseUploader().sendResponse(task, result);
        return awaitEnd(ends);
    }
}
