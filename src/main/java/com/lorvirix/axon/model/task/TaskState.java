/*
 * Lists the readiness states a task can be in, with Unknown first.
 */
package com.lorvirix.axon.model.task;

public enum TaskState {
    Unknown, TaskStateReady, TaskStateNotReady
}
