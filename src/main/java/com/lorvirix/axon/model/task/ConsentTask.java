/*
 * Exposes a consent task's HTML review content and the id of its consent review step, which is
 * either set from outside or found by scanning the task's steps.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

public class ConsentTask extends Task {

    public String consentReviewIdentifier;

    public ConsentTask(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public boolean hasHtmlReviewContent() {
        return getHtmlReviewContent() != null;
    }

    public String getHtmlReviewContent() {
        return instance.stringValueWithPropertyName("c_html_review_content");
    }

    public void setConsentReviewIdentifier(String identifier) {
        consentReviewIdentifier = identifier;
    }

    /**
     * The id of the consent review step: the one set by the converter, otherwise the first
     * consent review step among the expanded steps.
     */
    public String getConsentReviewIdentifier() {
        // While no id is set, the scan runs on every call and its result is not stored; only
        // expanded step references whose c_type is consent_review count, and null is returned when
        // none match.
        if (consentReviewIdentifier == null) {
            for (Reference step : getSteps()) {
                if (step.isExpanded() && "consent_review".equals(step.getExpandedObjectReference().stringValueWithPropertyName("c_type"))) {
                    return step.getId().stringRepresentation();
                }
            }
        }
        return consentReviewIdentifier;
    }
}
