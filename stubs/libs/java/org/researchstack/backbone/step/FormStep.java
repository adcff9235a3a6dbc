// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.step;

import java.util.List;

import org.researchstack.backbone.ui.step.body.FormBody;

/** Its children are shown together; their results go into the form's one StepResult, keyed by child id. */
public class FormStep extends QuestionStep {
    private List<QuestionStep> formSteps;

    public FormStep(String identifier, String title, String text) {
        super(identifier, title);
        setText(text);
    }

    /** The list may hold nulls, which are left out. */
    public void setFormSteps(List<QuestionStep> formSteps) {
        this.formSteps = formSteps;
    }

    public List<QuestionStep> getFormSteps() {
        return formSteps;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return FormBody.class;
    }
}
