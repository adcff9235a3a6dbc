/*
 * Question step that is never optional and carries the HTML description and the optional image
 * facet that RSInstructionLayout, its layout class, displays.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction;

import com.lorvirix.cortex.model.contextobjects.Facet;

import org.researchstack.backbone.step.QuestionStep;

public class RSInstructionStep extends QuestionStep {

    /**
     * HTML text; if it is null or empty, the layout hides the description view.
     */
    public String stepDescription;
    /**
     * Null means the layout shows no image and no spinner.
     */
    public Facet stepFacet;

    public RSInstructionStep(String identifier) {
        super(identifier);

        setOptional(false);
    }

    public String getDescription() {
        return stepDescription;
    }

    public Facet getFacet() {
        return stepFacet;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSInstructionLayout.class;
    }

    public void setDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public void setFacet(Facet stepFacet) {
        this.stepFacet = stepFacet;
    }
}
