/*
 * Question step that is never optional and is drawn by RSFormSectionBody, which shows its text as
 * a section heading.
 */
package com.lorvirix.axon.model.researchstack.steps.form.section;

import org.researchstack.backbone.step.QuestionStep;

public class RSFormSectionStep extends QuestionStep {
    public RSFormSectionStep(String identifier) {
        super(identifier);
        this.setOptional(false);
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSFormSectionBody.class;
    }
}
