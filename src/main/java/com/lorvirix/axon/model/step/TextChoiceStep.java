/*
 * Exposes a text choice step's settings, each read from the backing instance on every call, and
 * tags its answers with the c_text_choice response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.List;

public class TextChoiceStep extends Step {

    public TextChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public List<MDChoice<String>> getTextChoices() {
        return MDChoice.listFrom(instance.valueForPropertyWithName("c_text_choices"));
    }

    public boolean allowMultiples() {
        // A missing or null flag counts as false, so single selection is the default.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_allow_multiples"));
    }

    @Override
    public String getResponseType() {
        return "c_text_choice";
    }
}
