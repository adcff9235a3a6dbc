package com.lorvirix.axon.managers.branch;

import androidx.annotation.Nullable;

import org.researchstack.backbone.result.TaskResult;

import java.io.Serializable;

/**
 * Decides a branching task's navigation from the answers given so far.
 */
public interface BranchManager extends Serializable {

    /**
     * @param stepId the current step, null before the first
     * @return the next step's id, null at the end
     */
    @Nullable
    String getStepAfterStep(@Nullable String stepId, TaskResult result);

    /**
     * @return the id of the step shown before stepId on the way the answers lead, null at the start
     */
    @Nullable
    String getStepBeforeStep(@Nullable String stepId, TaskResult result);

    /**
     * Throws when a branch names a step the task does not have.
     */
    void validateBasicBranchingConditionsFormat();
}
