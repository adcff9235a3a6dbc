// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.step;

import org.researchstack.backbone.answerformat.AnswerFormat;

/** Shown by the survey layout, which builds getStepBodyClass() with its (Step, StepResult) constructor. */
public class QuestionStep extends Step {
    private AnswerFormat answerFormat;
    private String placeholder;

    public QuestionStep(String identifier) {
        super(identifier);
    }

    public QuestionStep(String identifier, String title) {
        super(identifier, title);
    }

    public Class<?> getStepBodyClass() {
        return null;
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
