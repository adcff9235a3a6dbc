/*
 * Holds the settings of an image-capture question step and has the step framework display it with
 * RSImageCaptureLayout instead of the default question layout. Its fields are filled through
 * setters after construction and read back through getters. The step itself does no capture or
 * image work.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.image;

import com.lorvirix.cortex.model.contextobjects.Facet;

import org.researchstack.backbone.step.QuestionStep;

public class RSImageCaptureStep extends QuestionStep {

    public String stepDescription;
    public Facet templateImage;
    public String accessibilityHint;
    public String accessibilityInstructions;
    /**
     * Starts false as a Java default, so useFrontCamera() reports false unless
     * setUseFrontCamera(true) has been called.
     */
    public boolean useFrontCamera;

    public RSImageCaptureStep(String stepIdentifier) {
        super(stepIdentifier);
    }

    public void setDescription(String description) {
        this.stepDescription = description;
    }
    public String getDescription() {
        return stepDescription;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSImageCaptureLayout.class;
    }

    public void setTemplateImage(Facet templateImage) {
        this.templateImage = templateImage;
    }

    public Facet getTemplateImage() {
        return templateImage;
    }

    public void setAccessibilityHint(String hint) {
        this.accessibilityHint = hint;
    }

    public String getAccessibilityHint() {
        return accessibilityHint;
    }

    public void setAccessibilityInstructions(String instructions) {
        this.accessibilityInstructions = instructions;
    }

    public String getAccessibilityInstructions() {
        return accessibilityInstructions;
    }

    public void setUseFrontCamera(boolean front) {
        this.useFrontCamera = front;
    }

    public boolean useFrontCamera() {
        return useFrontCamera;
    }
}
