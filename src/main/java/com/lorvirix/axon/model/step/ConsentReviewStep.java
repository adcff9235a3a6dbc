/*
 * Consent review step model with response type c_consent_review. Its HTML review content is set
 * from outside rather than read from the instance.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ConsentReviewStep extends Step {

    public ConsentReviewStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Null until setHtmlReviewContent is called.
     */
    public String htmlReviewContent;

    public void setHtmlReviewContent(String htmlReviewContent) {
        this.htmlReviewContent = htmlReviewContent;
    }

    @Override
    public String getResponseType() {
        return "c_consent_review";
    }
}
