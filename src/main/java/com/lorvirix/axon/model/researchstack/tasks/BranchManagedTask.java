/*
 * Adapts a ResearchStack task so that navigation is decided by a BranchManager that works on step
 * identifiers. getStepAfterStep and getStepBeforeStep pass the current step's id and the task
 * result to the manager, then turn the returned id back into a Step by a linear search of the
 * copied step list. validateParameters first checks that ids are unique, which keeps that lookup
 * unambiguous, and then asks the manager to check the format of its branching conditions.
 */
package com.lorvirix.axon.model.researchstack.tasks;

import com.lorvirix.axon.managers.branch.BranchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;

/**
 * Overrides ResearchStack's task and step navigation, delegating the choice
 * of the next and previous steps to a {@link BranchManager}
 */
public class BranchManagedTask extends Task implements Serializable {

    public List<Step> steps;
    public BranchManager branchManager;

    public BranchManagedTask(String identifier, List<Step> steps, BranchManager branchManager) {
        super(identifier);
        // Copied so that later changes to the caller's list do not alter the task's steps.
        this.steps = new ArrayList<>(steps);
        this.branchManager = branchManager;
    }

    @Override
    public TaskProgress getProgressOfCurrentStep(Step step, TaskResult result) {
        // Progress is not tracked by this task
        return new TaskProgress(0, 0);
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        // A null step, such as when no step has been shown yet, is passed to the manager as a null
        // id, and a null answer from the manager means there is no next step.
        String stepAfterStepId = branchManager.getStepAfterStep(step == null ? null : step.getIdentifier(), result);

        if(stepAfterStepId != null)
            return getStepWithIdentifier(stepAfterStepId);
        return null;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        String stepBeforeStepId = branchManager.getStepBeforeStep(step == null ? null : step.getIdentifier(), result);

        if(stepBeforeStepId != null)
            return getStepWithIdentifier(stepBeforeStepId);
        return null;
    }

    @Override
    public Step getStepWithIdentifier(String identifier) {
        for (Step step : steps)
            if (identifier.equals(step.getIdentifier()))
                return step;
        return null;
    }

    @Override
    public void validateParameters() {

        // Ensure no Duplicates
        Set<String> set = new HashSet<>();
        for (Step step : steps)
            set.add(step.getIdentifier());
        if (set.size() != steps.size())
            throw new InvalidTaskException("task has duplicated steps ids");

        branchManager.validateBasicBranchingConditionsFormat();
    }
}
