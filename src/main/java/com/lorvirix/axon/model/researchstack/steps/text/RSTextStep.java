/*
 * Holds the settings a text-entry question step passes to RSTextBody, covering validation, display
 * and input options and an optional account mapping that the body handles specially for "mobile"
 * and "password". getStepBodyClass ties the step to RSTextBody, which reads these values through
 * the getters when it builds and validates its views.
 */
package com.lorvirix.axon.model.researchstack.steps.text;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

public class RSTextStep extends QuestionStep {

    public String accountMapping;
    public String invalidMessage;
    public String placeholder;

    /**
     * Zero means no limit; RSTextBody adds a length filter only when this is above 0.
     */
    public int maxTextLength         = 0;

    public boolean multipleLines;
    public boolean isSecure;

    /**
     * Matched against the whole text by RSTextBody; null turns regex checks off.
     */
    public String validationRegex;

    public AnswerFormat answerFormat;

    /**
     * The answer format lives in this class's own field, which the overridden getter and setter
     * use.
     */
    public RSTextStep(String identifier, AnswerFormat answer) {
        super(identifier);
        this.answerFormat = answer;
    }

    @Override
    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    @Override
    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    @Override
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSTextBody.class;
    }

    public void setMaximumLength(int maxLength) {
        maxTextLength = maxLength;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public void setAllowMultipleLines(boolean allowMultipleLines) {
        this.multipleLines = allowMultipleLines;
    }

    public boolean getAllowMultipleLines() {
        return multipleLines;
    }

    public void setIsSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    public boolean getIsSecure() {
        return isSecure;
    }

    public void setValidationRegex(String validationRegex) {
        this.validationRegex = validationRegex;
    }

    public String getValidationRegex() {
        return this.validationRegex;
    }

    public void setInvalidMessage(String message) {
        this.invalidMessage = message;
    }

    public String getInvalidMessage() {
        return this.invalidMessage;
    }

    public void setAccountMapping(String key) {
        this.accountMapping = key;
    }

    public String getAccountMapping() {
        return this.accountMapping;
    }

}
