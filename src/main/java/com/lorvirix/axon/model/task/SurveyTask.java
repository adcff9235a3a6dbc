/*
 * Wraps a survey task's instance as a Task with no extra members.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class SurveyTask extends Task {
    public SurveyTask(@NonNull ObjectInstance instance) {
        super(instance);
    }
}
