package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A predefined active task: its steps come with the task type, not from c_steps.
 */
public class ActiveTask extends Task {
    public ActiveTask(@NonNull ObjectInstance instance) {
        super(instance);
    }
}
