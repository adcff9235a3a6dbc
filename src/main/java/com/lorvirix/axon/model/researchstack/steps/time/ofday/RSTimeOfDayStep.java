/*
 * Question step that holds an answer format, a placeholder and a default hour and minute for a
 * time-of-day question. getStepBodyClass routes rendering to RSTimeOfDayBody, which reads the
 * defaults from this step.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

public class RSTimeOfDayStep extends QuestionStep {

    public AnswerFormat answerFormat;
    public String placeholder;
    public int defaultHour = 0;
    /**
     * Both defaults start at 0, and RSTimeOfDayBody treats 0 as "no default".
     */
    public int defaultMinute = 0;

    public RSTimeOfDayStep(String identifier) {
        super(identifier);
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSTimeOfDayBody.class;
    }

    @Override
    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    @Override
    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public int getDefaultHour() {
        return defaultHour;
    }

    /**
     * Accepts any Number and truncates it with intValue, so 7.9 becomes 7. A null argument throws
     * NullPointerException.
     */
    public void setDefaultHour(Number defaultHour) {
        this.defaultHour = defaultHour.intValue();
    }

    public int getDefaultMinute() {
        return defaultMinute;
    }

    public void setDefaultMinute(Number defaultMinute) {
        this.defaultMinute = defaultMinute.intValue();
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
