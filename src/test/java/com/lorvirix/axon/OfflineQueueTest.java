/*
 * Tests the uploader's queue of failed responses. The stub server is stopped, a task response is
 * sent and must fail, and the test checks that it is listed, kept as one file named after the task
 * under files/axon/<user id>, and that the task id does not appear in that file's bytes. The
 * server is then restarted on the same port with the same seed, and a retry, a connectivity
 * broadcast or a new login must send it. Each test runs its helpers in order: invited, or
 * initialize and logIn, then a failed send, then serverBack.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorvirix.axon.managers.UserResponseUploader;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.testsupport.TestBackend;

import org.junit.Test;
import org.researchstack.backbone.result.TaskResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/** A response that can't be sent waits on disk, encrypted, until it is retried, discarded or the network or a login comes back. */
public class OfflineQueueTest extends AxonTestBase {

    static final String PHOTOS = UploadTest.PHOTOS, SLEEP_DIARY = "6000000000000000000d0006";
    /**
     * Second server started by serverBack; close stops it as well as the backend.
     */
    StubServer restarted;

    @Override
    public void close() {
        // The backend is closed first, then any restarted server.
        super.close();
        if (restarted != null) {
            restarted.stop();
        }
    }

    /** As the invited public user, sends the sleep diary while the server is down. */
    Task failToSend(String publicUser) throws Exception {
        Task diary = task(SLEEP_DIARY);
        // The send must end as a failure, since the server was stopped.
        assertEquals("kFailedToSendResponseToTaskNotification", sendWhileDown(diary, result(answer("6000000000000000000e002b", "7"))));
        assertTrue(axon.getResponseUploader().hasFailedResponse(diary));
        assertEquals(Collections.singletonList(SLEEP_DIARY), axon.getResponseUploader().getFailedResponseTaskIds());
        // Pending responses live in a directory named after the user's id; only plain files are
        // counted.
        File[] pending = new File(backend.app.getFilesDir(), "axon/" + publicUser).listFiles(File::isFile);
        assertEquals(1, pending.length);
        assertTrue(pending[0].getName().startsWith(SLEEP_DIARY + "_"));
        // ISO-8859-1 maps every byte to one character, so any byte content decodes, and a
        // plain-text copy of the id would be found.
        assertFalse(new String(Files.readAllBytes(pending[0].toPath()), StandardCharsets.ISO_8859_1).contains(SLEEP_DIARY));
        return diary;
    }

    /**
     * Sends with the server down. The send also reloads the disk queue on another thread, which
     * may find the new response and send that copy too; this waits until every upload begun has ended.
     */
    String sendWhileDown(Task task, TaskResult result) {
        backend.server.stop();
        List<String> events = new ArrayList<>();
        axon.getResponseUploader().addObserverToAllNotifications(events, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        });
        String end = send(task, result);
        // The uploader's executor is read to learn when the background reload has finished.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((UserResponseUploader) axon.getResponseUploader()).executorService;
        TestBackend.waitUntil(() -> {
            boolean reloaded = executor.getActiveCount() == 0;
            // Idles Robolectric's main looper on each poll so work posted there runs before the
            // counts are compared; two starts against one failure keeps the wait going.
            shadowOf(Looper.getMainLooper()).idle();
            return reloaded && Collections.frequency(events, "kStartedToSendResponseToTaskNotification")
                    == Collections.frequency(events, "kFailedToSendResponseToTaskNotification");
        });
        return end;
    }

    void invited() throws Exception {
        initialize(seedString("inviteStudyId"));
        axon.setInvitationToken("inv-7f3a9c2e");
        axon.verifyToken(axon.getInvitationToken(), new AxonOutcome<>());
        // Waits on SDK state instead of the outcomes, whose results are ignored here.
        TestBackend.waitUntil(() -> !axon.getPublicUserToken().isEmpty());
        axon.downloadStudyInformation(new AxonOutcome<>());
        TestBackend.waitUntil(() -> axon.getUserStudy() != null);
    }

    void serverBack() throws Exception {
        // Same port and seed, so the SDK's configured base URL reaches the new server.
        restarted = StubServer.start(backend.server.port(), TestBackend.SEED);
    }

    void awaitSent(List<String> ends) {
        // The first upload end must be a completion, and the failed list must then be empty.
        assertEquals("kCompletedResponseToTaskNotification", awaitEnd(ends));
        assertTrue(axon.getResponseUploader().getFailedResponseTaskIds().isEmpty());
        // Done a minute ago, the daily diary is not open again.
        assertTrue(fetchTasks().isEmpty());
    }

    @Test
    public void failedResponsesAreListedAndCanBeDiscarded() throws Exception {
        invited();
        Task diary = failToSend("600000000000000000200002");
        // Discarding clears the failed list without sending anything.
        axon.getResponseUploader().discardAllFailedTasks();
        assertFalse(axon.getResponseUploader().hasFailedResponse(diary));
    }

    @Test
    public void aRetrySendsTheFailedResponse() throws Exception {
        invited();
        Task diary = failToSend("600000000000000000200002");
        serverBack();
        // Ends are collected before the retry so its completion is caught.
        List<String> ends = uploadEnds();
        axon.getResponseUploader().retrySendingResponse(diary);
        awaitSent(ends);
    }

    @Test
    public void theNetworkComingBackSendsThePendingResponses() throws Exception {
        invited();
        Task diary = failToSend("600000000000000000200002");
        serverBack();
        ConnectivityManager connectivity = backend.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the broadcast must leave the response queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        backend.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(axon.getResponseUploader().hasFailedResponse(diary));

        List<String> ends = uploadEnds();
        // Restoring the network and broadcasting again is what triggers the resend.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        backend.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitSent(ends);
    }

    @Test
    public void logingInSendsThePendingResponses() throws Exception {
        initialize();
        String account = logIn().getId().stringRepresentation();
        axon.downloadStudyInformation(new AxonOutcome<>());
        TestBackend.waitUntil(() -> axon.getUserStudy() != null);
        Task photos = task(PHOTOS);
        // Logged in, the response is queued under the account's id instead of the public user's.
        assertEquals("kFailedToSendResponseToTaskNotification", sendWhileDown(photos, result(answer("6000000000000000000e0027", true))));
        assertEquals(1, new File(backend.app.getFilesDir(), "axon/" + account).listFiles(File::isFile).length);
        serverBack();
        List<String> ends = uploadEnds();
        // Logging in again with the server back sends the queued response, leaving the account's
        // directory with no files.
        logIn();
        assertEquals("kCompletedResponseToTaskNotification", awaitEnd(ends));
        assertEquals(0, new File(backend.app.getFilesDir(), "axon/" + account).listFiles(File::isFile).length);
    }
}
