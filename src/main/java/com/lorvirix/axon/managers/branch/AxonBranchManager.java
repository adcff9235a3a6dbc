/*
 * Builds its step order and sorted branch list once, in the constructor, and answers navigation
 * queries from them. getStepAfterStep returns the first enabled step for a null id. For any other
 * step it checks that step's branches before falling back to the next step id. getStepBeforeStep
 * keeps no history: it replays forward from the start with the same result until it reaches the
 * asked step. validateBasicBranchingConditionsFormat checks that each branch's source and
 * destination are enabled steps.
 */
package com.lorvirix.axon.managers.branch;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Navigation by the task's branches (c_branch): after a step, the first of its branches (by
 * c_order) whose condition holds for the step's answer gives the next step; without one the task
 * goes on in step order. Conditions compare the answer with c_value by c_operator: equals,
 * not_equals, less_than or greater_than.
 */
public class AxonBranchManager implements BranchManager {

    /**
     * One parsed c_branch object; its fields are read once, from the instance given to the
     * constructor.
     */
    public static class Branch implements Serializable {
        public final String step;
        public final String operator;
        public final String value;
        public final String destination;
        public final double order;

        public Branch(ObjectInstance branch) {
            step = branch.referenceValueWithPropertyName("c_step").getId().stringRepresentation();
            operator = branch.stringValueWithPropertyName("c_operator");
            Object rawValue = branch.valueForPropertyWithName("c_value");
            // A JSON value is read as its string form and anything else through String.valueOf, so
            // a null c_value becomes the text "null".
            value = rawValue instanceof JsonElement ? ((JsonElement) rawValue).getAsString() : String.valueOf(rawValue);
            destination = branch.referenceValueWithPropertyName("c_destination").getId().stringRepresentation();
            Number c_order = branch.numberValueWithPropertyName("c_order");
            // Branches without c_order sort as 0.
            order = c_order == null ? 0 : c_order.doubleValue();
        }

        public boolean holdsFor(@Nullable Object answer) {
            // A step with no answer never matches a branch, so navigation falls back to step
            // order.
            if (answer == null) {
                return false;
            }
            String text = String.valueOf(answer);
            int comparison;
            try {
                // When both sides parse as numbers they compare by value, so "10" against "9" is
                // greater_than. As text, "10" would come before "9" and be less_than.
                comparison = Double.compare(Double.parseDouble(text), Double.parseDouble(value));
            } catch (NumberFormatException e) {
                comparison = text.compareTo(value);
            }
            // A null operator becomes "null", which, like any unknown operator, falls through to
            // equals.
            switch (String.valueOf(operator)) {
                case "not_equals": return comparison != 0;
                case "less_than": return comparison < 0;
                case "greater_than": return comparison > 0;
                default: return comparison == 0;
            }
        }
    }

    /** The ids of the enabled top-level steps, in order. */
    public final List<String> stepIds = new ArrayList<>();
    public final List<Branch> branches = new ArrayList<>();

    public AxonBranchManager(List<Step> steps, List<Reference> branchReferences) {
        for (Step step : steps) {
            // Disabled steps are left out, so the step-order fallback skips them.
            if (!step.isDisabled()) {
                stepIds.add(step.getId().stringRepresentation());
            }
        }
        for (Reference reference : branchReferences) {
            // References that aren't expanded carry no branch data and are dropped.
            if (reference.isExpanded()) {
                branches.add(new Branch(reference.getExpandedObjectReference()));
            }
        }
        // List.sort is stable, so branches with equal c_order keep their reference order.
        branches.sort(Comparator.comparingDouble(branch -> branch.order));
    }

    @Nullable
    @Override
    public String getStepAfterStep(@Nullable String stepId, TaskResult result) {
        if (stepId == null) {
            // A null step id asks for the first step; a task with no enabled steps gives null.
            return stepIds.isEmpty() ? null : stepIds.get(0);
        }
        // A null result is treated as no answer for every branch.
        StepResult stepResult = result == null ? null : result.getStepResult(stepId);
        for (Branch branch : branches) {
            if (branch.step.equals(stepId) && branch.holdsFor(stepResult == null ? null : stepResult.getResult())) {
                return branch.destination;
            }
        }
        // A step not in stepIds, such as a disabled one, and the last step both give null, ending
        // the task.
        int index = stepIds.indexOf(stepId);
        return index < 0 || index + 1 >= stepIds.size() ? null : stepIds.get(index + 1);
    }

    @Nullable
    @Override
    public String getStepBeforeStep(@Nullable String stepId, TaskResult result) {
        String previous = null;
        // visited stops the replay when branches form a loop such as A to B and back to A,
        // returning null instead of looping forever.
        List<String> visited = new ArrayList<>();
        for (String current = getStepAfterStep(null, result); current != null && !visited.contains(current);
             current = getStepAfterStep(current, result)) {
            // With steps A, B, C and a branch from A to C that holds, asking for C's previous step
            // replays A then C, so it returns A, not B.
            if (current.equals(stepId)) {
                return previous;
            }
            visited.add(current);
            previous = current;
        }
        return null;
    }

    @Override
    public void validateBasicBranchingConditionsFormat() {
        for (Branch branch : branches) {
            // A destination that is a disabled step also fails, since stepIds holds only enabled
            // steps.
            if (!stepIds.contains(branch.step) || !stepIds.contains(branch.destination)) {
                throw new Task.InvalidTaskException("Branch from " + branch.step + " to " + branch.destination + " names a step the task does not have");
            }
        }
    }
}
