/*
 * Wraps an object instance as a task: plain getters read named properties, while the step and
 * branch reference lists are built on first use from reference-list properties and kept in public
 * fields. The task state lives only in this object and is changed under a lock on the wrapped
 * instance.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * abstract base class for all task types.
 */
public abstract class Task extends AxonObject {

    /**
     * Stays null until the first getBranches call, which then always leaves a list here, empty
     * when the instance has no branches.
     */
    @VisibleForTesting
    public List<Reference> branches;

    /**
     * Starts empty, and getSteps treats empty as "not loaded yet".
     */
    @VisibleForTesting
    public List<Reference> steps = new ArrayList<>();

    /**
     * Unknown until setState is called.
     */
    @VisibleForTesting
    public TaskState taskState = TaskState.Unknown;

    public Task(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @NonNull
    private List<Reference> loadStepsFromObjectInstance(ObjectInstance instance) {
        // A new list each call, so the caller can swap it in whole; it stays empty when c_steps is
        // missing or has no entries.
        List<Reference> tempSteps = new ArrayList<>();
        List<ReferencePropertyInstance> stepInstance =
                (List<ReferencePropertyInstance>) instance.valueForPropertyWithName("c_steps");
        if (stepInstance != null && stepInstance.size() > 0) {
            Reference stepReference;
            // Keeps the order of the property's entries and adds each entry's value as returned.
            for (ReferencePropertyInstance step : stepInstance) {
                stepReference = step.getValue();
                tempSteps.add(stepReference);
            }
        }
        return tempSteps;
    }
    @NonNull
    public List<Reference> getBranches() {
        if (branches == null) {
            // Assigned before the property is read, so a task with no branches caches the empty
            // list and later calls skip the lookup.
            branches = new ArrayList<>();
            List<ReferencePropertyInstance> branchInstance =
                    (List<ReferencePropertyInstance>) instance.valueForPropertyWithName("c_branches");
            if (branchInstance != null && branchInstance.size()  > 0) {
                Reference branchReference;
                for(ReferencePropertyInstance branch : branchInstance){
                    branchReference = branch.getValue();
                    branches.add(branchReference);
                }
            }
        }
        return branches;
    }
    @Nullable
    public String getCode() {
        return instance.stringValueWithPropertyName("c_code");
    }
    @Nullable
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }
    @Nullable
    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }
    @NonNull
    public List<Reference> getSteps() {
        // A task whose c_steps is missing or empty re-reads the instance on every call, because
        // the cached list stays empty.
        if (steps.size() == 0) {
            steps = loadStepsFromObjectInstance(instance);
        }
        return steps;
    }
    @Nullable
    public Reference getStudy() {
        return instance.referenceValueWithPropertyName("c_study");
    }

    @Nullable
    public String getSubjectFailureStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_failure");
    }

    @Nullable
    public String getSubjectSuccessStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_success");
    }

    @NonNull
    public TaskType getType() {
        return TaskType.getTaskTypeFromString(instance.stringValueWithPropertyName("c_type"));
    }

    /**
     * sets the current state of this task.
     */
    public void setState(TaskState state){
        // Locks on the shared instance, not on this task, so every writer using the same instance
        // is serialized.
        synchronized (instance) {
            if (taskState != state) {
                taskState = state;
            }
        }
    }
}
