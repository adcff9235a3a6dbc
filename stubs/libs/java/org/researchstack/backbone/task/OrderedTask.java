// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

/** Runs its steps in list order. */
public class OrderedTask extends Task {
    private final List<Step> steps;

    public OrderedTask(String identifier, List<Step> steps) {
        super(identifier);
        this.steps = new ArrayList<>(steps);
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        int next = step == null ? 0 : steps.indexOf(step) + 1;
        return next < steps.size() ? steps.get(next) : null;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        int previous = steps.indexOf(step) - 1;
        return previous >= 0 ? steps.get(previous) : null;
    }

    @Override
    public Step getStepWithIdentifier(String identifier) {
        for (Step step : steps) {
            if (step.getIdentifier().equals(identifier)) {
                return step;
            }
        }
        return null;
    }

    @Override
    public TaskProgress getProgressOfCurrentStep(Step step, TaskResult result) {
        return new TaskProgress(steps.indexOf(step), steps.size());
    }

    @Override
    public void validateParameters() {
        Set<String> ids = new HashSet<>();
        for (Step step : steps) {
            if (!ids.add(step.getIdentifier())) {
                throw new InvalidTaskException("duplicate step id " + step.getIdentifier());
            }
        }
    }
}
