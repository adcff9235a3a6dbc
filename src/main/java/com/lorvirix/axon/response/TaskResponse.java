/*
 * Wraps a task response instance, reading its task reference and its completed and success flags,
 * and orders responses by last update time, falling back to creation time.
 */
package com.lorvirix.axon.response;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.Comparator;
import java.util.Date;

/**
 * A response to a task (c_task_response).
 */
public class TaskResponse extends AxonObject {

    public TaskResponse(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    public boolean isCompleted() {
        // A missing or null flag reads as false; isSucceess does the same for c_success.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_completed"));
    }

    public boolean isSucceess() {
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_success"));
    }

    public Date getLastUpdatedTime() {
        // Uses the updated date when present, otherwise the created date, so a response that was
        // never updated sorts by when it was created.
        return instance.getUpdated() != null ? instance.getUpdated() : instance.getCreated();
    }

    /**
     * Oldest update first.
     */
    public static class ByDateComparator implements Comparator<TaskResponse> {
        @Override
        public int compare(TaskResponse lhs, TaskResponse rhs) {
            return lhs.getLastUpdatedTime().compareTo(rhs.getLastUpdatedTime());
        }
    }
}
