/*
 * Carries the content of a completion screen, namely its description, success flag and visibility
 * flag, and has RSCompletionLayout display it. The layout reads the success flag both to pick the
 * checkmark and as the saved result value.
 */
package com.lorvirix.axon.model.researchstack.steps.completion;

import org.researchstack.backbone.step.QuestionStep;

public class RSCompletionStep extends QuestionStep {
    public String stepDescription;
    /**
     * Defaults to false, so a completion step that is never configured shows the failure checkmark
     * and saves false.
     */
    public boolean isSuccess = false;
    public boolean isVisible = false;
    public boolean isCompletionStep = true;

    public RSCompletionStep(String stepIdentifier) {
        super(stepIdentifier);
        isCompletionStep = true;
        // Construction always leaves the step marked as not optional.
        setOptional(false);
    }

    public void setDescription(String description) {
        this.stepDescription = description;
    }

    public String getDescription() {
        return stepDescription;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean getIsVisible() {
        return isVisible;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSCompletionLayout.class;
    }
}
