/*
 * Defines an email question step that keeps its own placeholder text and has ResearchStack draw it
 * with RSEmailBody.
 */
package com.lorvirix.axon.model.researchstack.steps.email;

import org.researchstack.backbone.step.QuestionStep;

public class RSEmailStep extends QuestionStep {
    public String placeholder;

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public RSEmailStep(String identifier) {
        super(identifier);
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSEmailBody.class;
    }
}
