/*
 * Builds SDK model objects from Cortex ObjectInstance records. createInstances maps a whole list
 * by the requested model class and hands each record to one of the create methods. createTask and
 * createStep pick a concrete subclass by turning the record's c_type string into a TaskType or
 * StepType. An unknown requested class or an unmapped c_type raises
 * InstanceObjectTypeNotFoundException, which createInstances wraps in ObjectCreationException. One
 * bad record therefore fails the whole list, and no partial list is returned.
 */
package com.lorvirix.axon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.step.*;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.AuthenticationTask;
import com.lorvirix.axon.model.task.ConsentTask;
import com.lorvirix.axon.model.task.EligibilityTask;
import com.lorvirix.axon.model.task.SurveyTask;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskType;
import com.lorvirix.axon.model.task.active.ActiveTask;
import com.lorvirix.axon.response.TaskResponse;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Cortex object instances into the SDK's model objects, choosing the task and step classes
 * by their c_type.
 */
public class AxonObjectFactory {

    /**
     * @param type Task, Step, TaskAssignment, Group, Study or TaskResponse
     */
    public <T> List<T> createInstances(Class type, List<ObjectInstance> instances) throws ObjectCreationException {
        // Results are collected here in input order, and an empty input list returns an empty
        // list.
        List<T> objects = new ArrayList<>();
        try {
            for (ObjectInstance instance : instances) {
                Object object;
                // Classes are compared by identity, so a subclass such as SurveyTask.class matches
                // no branch and ends at the exception below instead of being created as a Task.
                if (type == Task.class) {
                    object = createTask(instance);
                } else if (type == Step.class) {
                    object = createStep(instance);
                } else if (type == TaskAssignment.class) {
                    object = createTaskAssignment(instance);
                } else if (type == Group.class) {
                    object = createGroup(instance);
                } else if (type == Study.class) {
                    object = createStudy(instance);
                } else if (type == TaskResponse.class) {
                    object = createTaskResponse(instance);
                } else {
                    // Thrown inside the loop, so it is only raised once there is a record; an
                    // unknown class with an empty list returns an empty list without error.
                    throw new InstanceObjectTypeNotFoundException(type.getName());
                }
                // Unchecked cast: T is never checked against type, so the caller must choose a T
                // that matches the class passed in.
                objects.add((T) object);
            }
        } catch (InstanceObjectTypeNotFoundException e) {
            // Only the type-lookup exception is wrapped; runtime exceptions from the model
            // constructors pass through unchanged.
            throw new ObjectCreationException(e);
        }
        return objects;
    }

    public Step createStep(@NonNull ObjectInstance instance) throws InstanceObjectTypeNotFoundException {
        // The c_type value alone decides the subclass, the same way createTask chooses a task
        // class.
        String type = instance.stringValueWithPropertyName("c_type");
        switch (StepType.getStepTypeFromString(type)) {
            case Boolean: return new BooleanStep(instance);
            case Completion: return new CompletionStep(instance);
            case ContinuousScale: return new ContinuousScaleStep(instance);
            case Date: return new DateStep(instance);
            case Email: return new EmailStep(instance);
            case Form: return new FormStep(instance);
            case FormSection: return new FormSectionStep(instance);
            case ImageChoice: return new ImageChoiceStep(instance);
            case IntegerScale: return new IntegerScaleStep(instance);
            case Instruction: return new InstructionStep(instance);
            case Location: return new LocationStep(instance);
            case Numeric: return new NumericStep(instance);
            case Text: return new TextStep(instance);
            case TextChoice: return new TextChoiceStep(instance);
            case TextScale: return new TextScaleStep(instance);
            case TimeInterval: return new TimeIntervalStep(instance);
            case TimeOfDay: return new TimeOfDayStep(instance);
            case ValuePicker: return new ValuePickerStep(instance);
            case ConsentSection: return new ConsentSectionStep(instance);
            case ConsentReview: return new ConsentReviewStep(instance);
            case ImageCapture: return new ImageCaptureStep(instance);
            case Autocomplete: return new AutocompleteStep(instance);
            case GoogleFitPermissions: return new GoogleFitPermissionsStep(instance);
            case BarcodeScanner: return new BarcodeScannerStep(instance);
            case WebView: return new WebViewStep(instance);
            // Reached by any StepType constant without a case above; the message carries the raw
            // c_type string.
            default: throw new InstanceObjectTypeNotFoundException("Unknown step type " + type);
        }
    }

    public Task createTask(@NonNull ObjectInstance instance) throws InstanceObjectTypeNotFoundException {
        String type = instance.stringValueWithPropertyName("c_type");
        switch (TaskType.getTaskTypeFromString(type)) {
            case Consent: return new ConsentTask(instance);
            case Survey: return new SurveyTask(instance);
            case PredefinedActiveTask: return new ActiveTask(instance);
            case Eligibility: return new EligibilityTask(instance);
            case Authentication: return new AuthenticationTask(instance);
            // As for steps, any TaskType constant without a case here ends in this exception.
            default: throw new InstanceObjectTypeNotFoundException("Unknown task type " + type);
        }
    }

    public Study createStudy(@NonNull ObjectInstance instance) {
        return new Study(instance);
    }

    public Group createGroup(@NonNull ObjectInstance instance) {
        return new Group(instance);
    }

    /**
     * Null for an assignment that was not expanded.
     */
    @Nullable
    public TaskAssignment createTaskAssignment(@Nullable ObjectInstance instance) {
        // Through createInstances, a null record in the list therefore becomes a null element
        // rather than an error.
        return instance == null ? null : new TaskAssignment(instance);
    }

    public TaskResponse createTaskResponse(@NonNull ObjectInstance instance) {
        return new TaskResponse(instance);
    }
}
