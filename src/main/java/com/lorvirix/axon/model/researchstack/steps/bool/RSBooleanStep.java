/*
 * A question step whose screen is drawn by RSBooleanBody and which carries an optional description
 * string.
 */
package com.lorvirix.axon.model.researchstack.steps.bool;

import org.researchstack.backbone.step.QuestionStep;

public class RSBooleanStep extends QuestionStep {
    public String stepDescription;

    public RSBooleanStep(String identifier) {
        super(identifier);
    }

    @Override
    public Class<?> getStepBodyClass() {
        // Links this step to the body class that draws its yes/no radio buttons.
        return RSBooleanBody.class;
    }

    public String getDescription() {
        return this.stepDescription;
    }

    public void setDescription(String description) {
        this.stepDescription = description;
    }
}
