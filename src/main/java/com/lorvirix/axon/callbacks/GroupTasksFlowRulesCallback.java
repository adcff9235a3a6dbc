/*
 * Receives either a list of tasks with their task assignments passed as rules, or a Fault.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.Fault;

import java.util.List;

public interface GroupTasksFlowRulesCallback {
    void onResult(List<Task> tasks, List<TaskAssignment> rules);

    void onFault(Fault fault);
}
