/*
 * Text-choice question step that picks its answer body from allowMultiples:
 * RSTextChoiceMultipleBody when several answers are allowed, otherwise RSTextChoiceSingleBody. The
 * flag is read only when the framework asks for the body class, so set it before that.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.text;

import com.lorvirix.axon.model.MDChoice;

import java.util.List;

import org.researchstack.backbone.step.QuestionStep;

public class RSTextChoiceStep extends QuestionStep {

    /**
     * False by default, so the single-answer body is used unless setAllowMultiples(true) is
     * called.
     */
    public boolean allowMultiples;
    public List<MDChoice<String>> choices;

    public RSTextChoiceStep(String identifier, List<MDChoice<String>> choices) {
        super(identifier);
        this.choices = choices;
    }

    @Override
    public Class<?> getStepBodyClass() {
        if (allowMultiples()) {
            return RSTextChoiceMultipleBody.class;
        } else {
            return RSTextChoiceSingleBody.class;
        }
    }

    public void setAllowMultiples(boolean allowMultiples) {
        this.allowMultiples = allowMultiples;
    }

    public boolean allowMultiples() {
        return allowMultiples;
    }

    public List<MDChoice<String>> getChoices() {
        return this.choices;
    }
}
