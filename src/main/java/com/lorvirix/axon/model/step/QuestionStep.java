package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A step that asks a question and takes a typed answer.
 */
public abstract class QuestionStep extends Step {

    public QuestionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getPlaceholder() {
        return instance.stringValueWithPropertyName("c_placeholder");
    }
}
