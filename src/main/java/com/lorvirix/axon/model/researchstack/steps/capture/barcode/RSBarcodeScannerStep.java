/*
 * A question step drawn by RSBarcodeScannerLayout, holding an optional step text and two
 * accessibility strings that are stored and returned unchanged.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.barcode;

import org.researchstack.backbone.step.QuestionStep;

public class RSBarcodeScannerStep extends QuestionStep {
    public String accessibilityInstructions;
    public String accessibilityHint;
    public String stepText;

    public RSBarcodeScannerStep(String identifier) {
        super(identifier);
    }

    @Override
    public Class getStepLayoutClass() {
        // Supplies a whole layout instead of a body, so the scanner screen replaces the standard
        // question layout.
        return RSBarcodeScannerLayout.class;
    }

    public String getAccessibilityHint() {
        return this.accessibilityHint;
    }

    public String getAccessibilityInstructions() {
        return this.accessibilityInstructions;
    }

    public String getStepText() {
        // When null, the layout leaves its step text view unchanged.
        return stepText;
    }

    public void setAccessibilityHint(String hint) {
        this.accessibilityHint = hint;
    }

    public void setAccessibilityInstructions(String instructions) {
        this.accessibilityInstructions = instructions;
    }

    public void setStepText(String stepText) {
        this.stepText = stepText;
    }
}
