/*
 * Covers the tasks tab and the screens reached from it, using a logged-in main screen and the
 * seeded tasks. listWithTasks opens main, waits for more than one list item and lays the list out.
 * It also sets the main field, so it has to run before startFirstTask and before the offline test
 * reads the fragment. Child screens are checked through the intents they start and the result
 * intents they set. The repository test calls TasksRepository from Koin directly, so an upload and
 * a refresh can run at the same time.
 */
package com.lorvirix.axon.flask.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.dialogs.FlaskUploadProgressDialog;
import com.lorvirix.axon.flask.repositories.TasksRepository;
import com.lorvirix.axon.flask.ui.error.FormErrorActivity;
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteActivity;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tasks tab: the list, a task started and its result uploaded, and the error screens. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AppTestBase {

    /**
     * Object id of a seeded consent task, passed to the consent-complete screen as its
     * study_object_id extra.
     */
    private static final String CONSENT_TASK = "6000000000000000000d0001";

    private MainActivity main;

    private RecyclerView listWithTasks() {
        main = openMainLoggedIn();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // startFirstTask clicks position 1 as the first task, so at least two items must be
        // present before the list is laid out.
        await("the task list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        Views.layOut(list);
        return list;
    }

    private Intent startFirstTask(RecyclerView list) {
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        return awaitStarted(main);
    }

    @Test
    public void listShowsTheAvailableTasks() {
        RecyclerView list = listWithTasks();
        assertTrue(Views.showsText(list, main.getString(R.string.fragment_tasks_section_title_available)));
        assertTrue(Views.showsText(list, "Daily check-in"));
    }

    @Test
    public void tappingATaskOpensItAndItsResultIsUploadedWithProgress() {
        RecyclerView list = listWithTasks();
        // The task title is read before starting it, so the refreshed list can later be checked
        // for its absence.
        String name = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.taskItemTitle)).getText().toString();
        Intent task = startFirstTask(list);
        assertEquals(ViewTaskActivity.class.getName(), task.getComponent().getClassName());

        // An empty TaskResult under the task-result extra stands for finishing the task; the
        // upload progress dialog must then appear and later close.
        shadowOf(main).receiveResult(task, Activity.RESULT_OK, new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, new TaskResult()));
        await("the upload progress", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof FlaskUploadProgressDialog));
        // The latest dialog is taken to be the progress dialog found by the previous wait.
        await("the upload to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A daily task, once done, leaves the list that is fetched again after the upload.
        await("the list fetched again without " + name, () -> !Views.showsText(main.findViewById(R.id.recyclerView), name));
    }

    @Test
    public void anUploadAndARefreshAtOnceEachReachTheirEnd() {
        listWithTasks();
        TasksRepository tasks = KoinJavaComponent.get(TasksRepository.class);
        // The upload starts first and the refresh right after it, and each LiveData is awaited in
        // turn, so neither call may leave the other without a final value.
        LiveData<TasksRepository.TaskUploadResponse> upload = tasks.uploadTaskResponse(tasks.getCurrentTasks().get(0), new TaskResult());
        LiveData<TasksRepository.TaskResponse> refresh = tasks.fetchTasks();
        await("the refresh to end", () -> refresh.getValue() != null);
        await("the upload to end", () -> upload.getValue() != null && upload.getValue().getStatus() == TasksRepository.UploadStatus.UPLOADED);
    }

    @Test
    public void offlineRefreshShowsTheServerErrorScreenAndRetryFetchesAgain() {
        listWithTasks();
        // With the stub server stopped, the next fetch fails; onRefresh is called on the fragment
        // directly to trigger it.
        server.stop();
        ((TasksFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer)).onRefresh();
        // A failed refresh must both start the server error screen and show the no-network toast.
        Intent error = awaitStarted(main);
        assertEquals(ServerErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(main.getString(R.string.main_no_network_task), ShadowToast.getTextOfLatestToast());

        ServerErrorActivity screen = Robolectric.buildActivity(ServerErrorActivity.class, error).setup().get();
        screen.findViewById(R.id.retryButton).performClick();
        // Retry answers with 1 in extra_error_key and 10001 as the error source; both are compared
        // exactly as they are.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("extra_error_key", 0));
        assertEquals(10001, shadowOf(screen).getResultIntent().getIntExtra("extras_server_error_source", 0));
    }

    @Test
    public void formErrorScreenOffersRetryAndCancel() {
        // extra_error_show_cancel_key asks for a cancel button; the same intent builds two screens
        // so that retry and cancel are each checked on a fresh screen.
        Intent intent = new Intent().putExtra("extra_error_show_cancel_key", true).putExtra("extra_form_error_msg", "Email taken");
        FormErrorActivity retry = Robolectric.buildActivity(FormErrorActivity.class, intent).setup().get();
        assertTrue(Views.showsText(retry.getWindow().getDecorView(), "Email taken"));
        retry.findViewById(R.id.retryButton).performClick();
        assertEquals(1, shadowOf(retry).getResultIntent().getIntExtra("extra_error_key", 0));

        FormErrorActivity cancel = Robolectric.buildActivity(FormErrorActivity.class, intent).setup().get();
        cancel.findViewById(R.id.cancelButton).performClick();
        // Cancel answers with 3 in extra_error_key, where retry answered with 1.
        assertEquals(3, shadowOf(cancel).getResultIntent().getIntExtra("extra_error_key", 0));
    }

    @Test
    public void consentCompleteOpensTheSignedDocumentAndReturns() {
        // Main is opened logged in first; the consent screen's view button must then start an
        // ACTION_VIEW intent, and its done button must finish with RESULT_OK.
        main = openMainLoggedIn();
        Intent consent = new Intent(main, ConsentCompleteActivity.class).putExtra("study_object_id", new ObjectId(CONSENT_TASK));
        ConsentCompleteActivity screen = Robolectric.buildActivity(ConsentCompleteActivity.class, consent).setup().get();
        screen.findViewById(R.id.viewConsentButton).performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStarted(screen).getAction());
        screen.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
