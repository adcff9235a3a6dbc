/*
 * Image-choice question step that holds its choice list by reference and has RSImageChoiceBody
 * render the choices as a row of tappable pictures.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.image;

import com.lorvirix.axon.model.MDChoice;

import java.util.List;

import org.researchstack.backbone.step.QuestionStep;

public class RSImageChoiceStep extends QuestionStep {

    public List<MDChoice<String>> choices;

    public RSImageChoiceStep(String identifier, List<MDChoice<String>> choices) {
        super(identifier);
        this.choices = choices;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSImageChoiceBody.class;
    }

    public List<MDChoice<String>> getChoices() {
        return this.choices;
    }
}
