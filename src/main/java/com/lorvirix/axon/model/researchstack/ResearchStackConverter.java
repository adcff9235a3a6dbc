/*
 * Turns an Axon task into a ResearchStack Task. convertLorvirixTaskToRSTask first builds an
 * order-sorted list of top-level steps through ExposedStepFactory and attaches form items to their
 * parent FormStep. It then picks one of three task shapes. Consent tasks go to the consent
 * converter once their review step is prepared. Tasks with branch references become a
 * BranchManagedTask driven by AxonBranchManager, and all others become a plain OrderedTask.
 */
package com.lorvirix.axon.model.researchstack;

import android.content.Context;

import com.lorvirix.axon.AxonObjectFactory;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.managers.branch.AxonBranchManager;
import com.lorvirix.axon.model.researchstack.tasks.BranchManagedTask;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.FormStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.task.ConsentTask;
import com.lorvirix.axon.model.task.TaskType;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;

public class ResearchStackConverter {

    public final Context context;

    public ResearchStackConverter(final Context context) {
        this.context = context;
    }

    /**
     * Copies the task's HTML review content onto the first ConsentReviewStep, if the task has any.
     * It then stores that step's id string on the task as the review identifier. With no review
     * step, the task's identifier is left as it was.
     */
    private Task convertToRSConsentTask(ConsentTask consentTask, List<Step> steps) {
        ConsentReviewStep consentReviewStep = null;
        for (Step step : steps) {
            if (step instanceof ConsentReviewStep) {
                consentReviewStep = (ConsentReviewStep)step;
                if (consentTask.hasHtmlReviewContent()) {
                    consentReviewStep.setHtmlReviewContent(consentTask.getHtmlReviewContent());
                }
                break;
            }
        }
        if (consentReviewStep != null) {
            consentTask.setConsentReviewIdentifier(consentReviewStep.getId().stringRepresentation());
        }
        return new ExposedConsentConverter().createRSConsentTaskFromMDConsentTask(context, consentTask, steps);
    }

    /**
     * The BranchManagedTask gets the converted ResearchStack steps. AxonBranchManager gets the
     * original Axon steps, disabled ones included, together with the branch references.
     */
    private BranchManagedTask convertToRSNavigableTask(String id, List<Step> steps, List<Reference> branches) {
        List<org.researchstack.backbone.step.Step> convertedSteps = new ExposedRSStepConverter().convertLorvirixStepsToRSSteps(steps);
        return new BranchManagedTask(id, convertedSteps, new AxonBranchManager(steps, branches));
    }

    private Task convertToRSOrderedTask(String id, List<Step> steps) {
        List<org.researchstack.backbone.step.Step> convertedSteps = new ExposedRSStepConverter().convertLorvirixStepsToRSSteps(steps);
        return new OrderedTask(id, convertedSteps);
    }

    /**
     * The consent type is tested first, so a consent task with branches still becomes a consent
     * task. Any other task with at least one branch reference becomes navigable.
     */
    public Task convertLorvirixTaskToRSTask(com.lorvirix.axon.model.task.Task task) {
        List<Step> expandedSteps = new ExposedStepFactory().getExpandedSteps(task);
        if (task.getType() == TaskType.Consent) {
            return convertToRSConsentTask((ConsentTask) task, expandedSteps);
        } else if (task.getBranches().size() > 0){
            return convertToRSNavigableTask(task.getId().stringRepresentation(), expandedSteps, task.getBranches());
        } else {
            return convertToRSOrderedTask(task.getId().stringRepresentation(), expandedSteps);
        }
    }

    public class ExposedStepFactory extends AxonObjectFactory {

        /**
         * Sorts by ascending getOrder(): orders 1.5 and 2.0 compare as -1, so 1.5 comes first.
         * Equal orders return 0, and because Collections.sort is stable, such steps keep their
         * reference order.
         */
        public Comparator<Step> stepComparator = new Comparator<Step>() {
            @Override
            public int compare(Step lhs, Step rhs) {
                // doubleValue() is needed because == on two boxed values compares identity, not
                // value. A null order throws when unboxed.
                if (lhs.getOrder().doubleValue() == rhs.getOrder().doubleValue()) {
                    return 0;
                }
                else if (lhs.getOrder().doubleValue() > rhs.getOrder().doubleValue()) {
                    return 1;
                }
                else {
                    return -1;
                }
            }
        };

        private ExposedStepFactory() {}

        /**
         * Skips references that are not expanded, and prints and drops any step whose type
         * createStep cannot resolve. After top-level steps are sorted, each form item goes to the
         * FormStep whose id equals its parent's id. An item whose parent is not a top-level
         * FormStep of this task is discarded.
         */
        public List<Step> getExpandedSteps(com.lorvirix.axon.model.task.Task task) {
            List<Step> finalSteps = new ArrayList<>();
            List<Step> formItems = new ArrayList<>();
            // Keyed by step id, so lookups rely on the id type's equals and hashCode.
            Map<Object, FormStep> formSteps = new HashMap<>();
            ObjectInstance step;

            for (Reference stepRef : task.getSteps()) {
                step = (stepRef.isExpanded() ? stepRef.getExpandedObjectReference() : null);
                if (step != null) {
                    try {
                        Step convertedStep = createStep(step);
                        if (convertedStep.isFormItem()) {
                            formItems.add(convertedStep);
                        } else {
                            finalSteps.add(convertedStep);
                            if (convertedStep instanceof FormStep) {
                                formSteps.put(convertedStep.getId(), (FormStep)convertedStep);
                            }
                        }
                    } catch (InstanceObjectTypeNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            Collections.sort(finalSteps, stepComparator);
            for (Step formItem : formItems) {
                FormStep parent = formSteps.get(formItem.getParentStep().getId());
                if (parent != null) {
                    parent.addFormItem(formItem);
                }
            }
            for (FormStep formStep : formSteps.values()) {
                Collections.sort(formStep.getFormItems(), stepComparator);
            }
            return finalSteps;
        }
    }

    public class ExposedConsentConverter extends RSConsentConverter {
        private ExposedConsentConverter() {}

        /**
         * Public override that only calls super, so this outer class can reach the parent's
         * consent task builder.
         */
        @Override
        public Task createRSConsentTaskFromMDConsentTask(Context context, com.lorvirix.axon.model.task.Task lorvirixConsentTask, List<Step> lorvirixSteps) {
            return super.createRSConsentTaskFromMDConsentTask(context, lorvirixConsentTask, lorvirixSteps);
        }
    }

    public static class ExposedRSStepConverter extends RSStepConverter {

        /**
         * Skips disabled steps and any step for which createRSStep returns null. The result can
         * therefore be shorter than the input and does not line up with it position by position.
         */
        public List<org.researchstack.backbone.step.Step> convertLorvirixStepsToRSSteps(List<Step> lorvirixSteps) {
            List<org.researchstack.backbone.step.Step> rsSteps = new ArrayList<>();
            for (Step lorvirixStep : lorvirixSteps) {
                if (!lorvirixStep.isDisabled()) {
                    QuestionStep rsStep = createRSStep(lorvirixStep);
                    if (rsStep != null) {
                        rsSteps.add(rsStep);
                    }
                }
            }
            return rsSteps;
        }
    }
}
