package com.lorvirix.axon.model.researchstack.steps.consent;

import org.researchstack.backbone.step.QuestionStep;

/**
 * A section of a consent document: its HTML is the step's text, shown by the survey layout and
 * written into the consent PDF. It records no answer.
 */
public class RSConsentDocumentStep extends QuestionStep {

    public RSConsentDocumentStep(String identifier) {
        super(identifier);
        setOptional(false);
    }

    public void setConsentHTML(String html) {
        setText(html);
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSConsentBody.class;
    }
}
