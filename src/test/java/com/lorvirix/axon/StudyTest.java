/*
 * Loads the study through downloadStudyInformation in the two ways a user can exist: as a
 * logged-in account, and as the public user created when no invitation is needed. For the account,
 * it also checks that leaving the study empties the task list.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorvirix.axon.model.study.Study;

import org.junit.Test;

import java.util.Arrays;

/** Load the study (as an account or as a public user) and leave it. */
public class StudyTest extends AxonTestBase {

    @Test
    public void anAccountLoadsItsStudyAndLeavesIt() throws Exception {
        initialize();
        logIn();
        AxonOutcome<Study> study = new AxonOutcome<>();
        axon.downloadStudyInformation(study);
        assertEquals("HHS", study.ok().getCode());
        assertFalse(study.value.requiresInvite());
        assertEquals(Arrays.asList("en", "es"), study.value.getSupportedLocales());
        assertEquals(5, study.value.getTasks().size());
        // The downloaded study becomes the one getUserStudy returns.
        assertEquals(study.value, axon.getUserStudy());
        assertFalse(fetchTasks().isEmpty());

        AxonOutcome<Void> leave = new AxonOutcome<>();
        axon.leaveStudy(leave);
        leave.ok();
        // Once the study is left, fetchTasks returns no tasks.
        assertTrue(fetchTasks().isEmpty());
    }

    @Test
    public void aPublicUserLoadsTheStudyOfItsGroup() throws Exception {
        initialize();
        AxonOutcome<Boolean> requires = new AxonOutcome<>();
        axon.requiresInvite(requires);
        // With no invitation required, requiresInvite itself creates a public user, so a token
        // exists without any log-in.
        assertFalse(requires.ok());
        assertNotEquals("", axon.getPublicUserToken());

        AxonOutcome<Study> study = new AxonOutcome<>();
        axon.downloadStudyInformation(study);
        assertEquals("Heart Health Study", study.ok().getName());
        // The public user's study comes from the seeded group, which also becomes the current
        // group.
        assertEquals(backend.seeded("c_groups").get("_id").getAsString(), axon.getCurrentGroupId());
    }
}
