/*
 * Holds the settings of an autocomplete question as a ResearchStack QuestionStep and names
 * RSAutocompleteLayout as its view. That layout reads the completion list, the match and
 * restriction flags, and the description from here.
 */
package com.lorvirix.axon.model.researchstack.steps.autocomplete;

import java.util.List;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

public class RSAutocompleteStep extends QuestionStep {

    public AnswerFormat answerFormat;
    public String customStringField;
    public List<String> choices;
    /**
     * When false, a suggestion must start with the typed text; when true, it only needs to contain
     * it.
     */
    public boolean isMatchAnywhere;
    /**
     * When true, the typed answer must equal one of the current suggestions before it can be
     * submitted.
     */
    public boolean isRestricted;
    public String stepDescription;

    public RSAutocompleteStep(String identifier) {
        super(identifier);
    }

    @Override public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public List<String> getCompletionList() {
        return choices;
    }

    public String getCustomStringField() {
        return customStringField;
    }

    public String getDescription() {
        return stepDescription;
    }

    /**
     * The returned layout casts the step back to RSAutocompleteStep in initialize.
     */
    @Override public Class getStepLayoutClass() {
        return RSAutocompleteLayout.class;
    }

    public boolean isMatchAnywhere() {
        return isMatchAnywhere;
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    @Override public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    /**
     * Stores the caller's list itself, so the layout filters that same list object.
     */
    public void setCompletionList(List<String> choices) {
        this.choices = choices;
    }

    public void setCustomStringField(String customStringField) {
        this.customStringField = customStringField;
    }

    public void setDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public void setIsMatchAnywhere(boolean matchAnywhere) {
        isMatchAnywhere = matchAnywhere;
    }

    public void setIsRestricted(boolean restricted) {
        isRestricted = restricted;
    }
}
