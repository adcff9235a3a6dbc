/*
 * Checks which tasks fetchTasks returns, compared as ordered id lists, for a consented account and
 * for a brand-new public user. It also walks the smoking task's branching navigation after
 * converting it into a ResearchStack task through the task activity intent.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskState;

import org.junit.Test;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ViewTaskActivity;

import java.util.Arrays;
import java.util.List;

/** The user's tasks, filtered by their assignments' rules, flow rules and schedules. */
public class TasksTest extends AxonTestBase {

    /**
     * Ids of the seeded tasks that these tests compare against.
     */
    private static final String CONSENT = "6000000000000000000d0001", DAILY = "6000000000000000000d0003",
            PHOTOS = "6000000000000000000d0004", SMOKING = "6000000000000000000d0005";

    @Test
    public void anAccountThatConsentedGetsTheTasksThatWaitedForConsent() throws Exception {
        initialize();
        logIn();
        // Consent and sign-up are done once; the rest depend on consent (or on the daily
        // check-in not being done yet).
        List<Task> tasks = fetchTasks();
        // The ordered list must match exactly, and the first task, the daily check-in, is ready.
        assertEquals(Arrays.asList(DAILY, PHOTOS, SMOKING), ids(tasks));
        assertEquals(TaskState.TaskStateReady, tasks.get(0).taskState);
    }

    @Test
    public void aNewPublicUserGetsTheConsentFirst() throws Exception {
        initialize();
        axon.requiresInvite(new AxonOutcome<>());
        waitForPublicUser();
        // A public user who has not consented sees only the consent and the smoking task.
        assertEquals(Arrays.asList(CONSENT, SMOKING), ids(fetchTasks()));
    }

    @Test
    public void theSmokingTaskBranchesOnTheAnswer() throws Exception {
        initialize();
        logIn();
        String ask = "6000000000000000000e0028", count = "6000000000000000000e0029", done = "6000000000000000000e002a";
        // The ResearchStack task is read back from the intent's serializable extra, so the
        // navigation checked is the one the task screen receives.
        org.researchstack.backbone.task.Task smoking = (org.researchstack.backbone.task.Task) axon
                .getTaskActivityIntent(backend.app, task(SMOKING)).getSerializableExtra(ViewTaskActivity.EXTRA_TASK);
        // Validates the step graph before any navigation is asked of it.
        smoking.validateParameters();
        TaskResult yes = result(answer(ask, true)), no = result(answer(ask, false));
        // Asking for the step after null gives the first step, the yes/no question.
        assertEquals(ask, smoking.getStepAfterStep(null, yes).getIdentifier());
        assertEquals(count, smoking.getStepAfterStep(smoking.getStepWithIdentifier(ask), yes).getIdentifier());
        assertEquals(done, smoking.getStepAfterStep(smoking.getStepWithIdentifier(count), yes).getIdentifier());
        // A "no" answer skips the count step and goes straight to the final step, while "yes"
        // passes through count.
        assertEquals(done, smoking.getStepAfterStep(smoking.getStepWithIdentifier(ask), no).getIdentifier());
        // Going back from the final step follows the same branch in reverse, chosen by the answer.
        assertEquals(ask, smoking.getStepBeforeStep(smoking.getStepWithIdentifier(done), no).getIdentifier());
        assertEquals(count, smoking.getStepBeforeStep(smoking.getStepWithIdentifier(done), yes).getIdentifier());
        // The final step has no successor.
        assertNull(smoking.getStepAfterStep(smoking.getStepWithIdentifier(done), no));
    }

    private void waitForPublicUser() {
        // requiresInvite creates the public user asynchronously, so this polls until its token is
        // non-empty.
        com.lorvirix.testsupport.TestBackend.waitUntil(() -> !axon.getPublicUserToken().isEmpty());
    }
}
