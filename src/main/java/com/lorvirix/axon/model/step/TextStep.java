/*
 * A question step that reads text-entry settings from its instance, such as multi-line entry, a
 * maximum length, a validation pattern with its error message, and secure entry, and reports a
 * plain text response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TextStep extends QuestionStep {

    public TextStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public boolean allowMultipleLines() {
        return instance.booleanValueWithPropertyName("c_multiple_lines");
    }

    public String getAccountMapping() {
        // Reads the same "c_account_map" property as getMappedToProperty in Step.
        return instance.stringValueWithPropertyName("c_account_map");
    }

    public String getInvalidMessage() {
        return instance.stringValueWithPropertyName("c_invalid_message");
    }

    public Number getMaximumLength() {
        return instance.numberValueWithPropertyName("c_maximum_length");
    }

    public String getValidationRegex() {
        return instance.stringValueWithPropertyName("c_validation_regex");
    }

    public boolean isSecure() {
        return instance.booleanValueWithPropertyName("c_secure_text_entry");
    }

    @Override
    public String getResponseType() {
        return "c_text";
    }

}
