/*
 * Email question step. Its only addition to QuestionStep is the response type c_email.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class EmailStep extends QuestionStep {

    public EmailStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public String getResponseType() {
        return "c_email";
    }
}
