/*
 * A step whose completion options come from a comma-separated string property, parsed once and
 * cached, with plain text as its response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;

public class AutocompleteStep extends Step {

    public ArrayList completionTextList;

    public AutocompleteStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public ArrayList getCompletionTextList() {
        // Parsed only on the first call; later calls return the cached list even if the instance
        // changes. Each option is trimmed, so "red, green ,blue" yields red, green and blue.
        if (completionTextList == null) {
            String[] options = instance.stringValueWithPropertyName("c_completion_text_list").split(",");
            ArrayList completionTextList = new ArrayList<String>();
            for (String option : options) {
                completionTextList.add(option.trim());
            }
            this.completionTextList = completionTextList;
        }
        return completionTextList;
    }

    public String getCustomStringField() {
        return instance.stringValueWithPropertyName("c_cf_string_field");
    }

    public boolean getMatchAnywhere() {
        return instance.booleanValueWithPropertyName("c_match_anywhere");
    }

    public boolean getRestrictValue() {
        return instance.booleanValueWithPropertyName("c_completion_text_list_restrict");
    }

    @Override
    public String getResponseType() {
        return "c_text";
    }
}
