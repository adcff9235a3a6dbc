/*
 * A question step that groups child steps, collected through addFormItem into a list that starts
 * empty, and has no response type of its own.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

public class FormStep extends QuestionStep {

    public List<Step> formItems;

    public FormStep(@NonNull ObjectInstance instance) {
        super(instance);

        this.formItems = new ArrayList<Step>();
    }

    public void addFormItem(Step formItem) {
        formItems.add(formItem);
    }

    public List getFormItems() {
        // Returns the live list, not a copy.
        return this.formItems;
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
