// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.task;

import java.io.Serializable;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

public abstract class Task implements Serializable {
    private final String identifier;

    public Task(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** With a null step, the first step; null when the task ends. */
    public abstract Step getStepAfterStep(Step step, TaskResult result);

    /** Null before the first step. */
    public abstract Step getStepBeforeStep(Step step, TaskResult result);

    public abstract Step getStepWithIdentifier(String identifier);

    public abstract TaskProgress getProgressOfCurrentStep(Step step, TaskResult result);

    /** Throws InvalidTaskException when the task cannot run. */
    public abstract void validateParameters();

    public static class TaskProgress {
        private final int current;
        private final int total;

        public TaskProgress(int current, int total) {
            this.current = current;
            this.total = total;
        }
    }

    public static class InvalidTaskException extends RuntimeException {
        public InvalidTaskException(String message) {
            super(message);
        }
    }
}
