/*
 * Exposes a text scale step's choices, default index and layout, each read from the backing
 * instance on every call, and tags its answers with the c_text_scale response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.List;

public class TextScaleStep extends Step {

    public TextScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public List<MDChoice<String>> getTextChoices() {
        return MDChoice.listFrom(instance.valueForPropertyWithName("c_text_choices"));
    }

    public Number getDefaultIndex() {
        return instance.numberValueWithPropertyName("c_default_index");
    }

    public boolean getPresentationStyleVertical() {
        // A missing or null c_vertical counts as false, so the scale is horizontal by default.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_vertical"));
    }

    @Override
    public String getResponseType() {
        return "c_text_scale";
    }
}
