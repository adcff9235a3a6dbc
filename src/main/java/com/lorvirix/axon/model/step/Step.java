/*
 * Base for every step model: it wraps an ObjectInstance and reads each step attribute from a named
 * property of it, while subclasses supply the response type. The step's kind comes from its
 * "c_type" string through StepType, and whether it is a form item depends on whether it has a
 * "c_parent_step" reference.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;

public abstract class Step extends AxonObject implements Serializable {

    public Step(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    public String getMappedToProperty() {
        return instance.stringValueWithPropertyName("c_account_map");
    }

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    public Number getOrder() {
        return instance.numberValueWithPropertyName("c_order");
    }

    public Reference getParentStep() {
        return instance.referenceValueWithPropertyName("c_parent_step");
    }

    public String getQuestion() {
        // Form items take their question from "c_text", and top-level steps take theirs from
        // "c_question".
        if (isFormItem())
            return instance.stringValueWithPropertyName("c_text");
        else
            return instance.stringValueWithPropertyName("c_question");
    }

    public abstract String getResponseType();

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    public String getText() {
        return instance.stringValueWithPropertyName("c_text");
    }

    public StepType getType() {
        return StepType.getStepTypeFromString(getTypeAsString());
    }

    public String getTypeAsString() {
        return instance.stringValueWithPropertyName("c_type");
    }

    public int hash() {
        // Hashes the wrapped instance, so the result follows ObjectInstance.hashCode.
        return instance.hashCode();
    }

    public boolean isEqualToStep(Step step) {
        // Two steps count as equal here when the other step's id equals this instance's id.
        return step.getId().equals(instance.getId());
    }

    public boolean isFormItem() {
        return getParentStep() != null;
    }

    public boolean isDisabled() {
        // Comparing with Boolean.TRUE treats a missing value as not disabled.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_disabled"));
    }

    public boolean isOptional() {
        return instance.booleanValueWithPropertyName("c_optional");
    }
}
