/*
 * Instruction step model with an optional image and the response type c_instruction.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class InstructionStep extends Step {

    public InstructionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Nullable
    public Facet getFile() {
        // No c_image value gives null. Otherwise the result is that file's content facet.
        FilePropertyValue value = instance.fileValueWithPropertyName("c_image");
        return value == null ? null : value.getFacet("content");
    }

    @Override
    public String getResponseType() {
        return "c_instruction";
    }
}
