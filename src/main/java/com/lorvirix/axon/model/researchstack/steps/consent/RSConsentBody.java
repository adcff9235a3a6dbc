/*
 * Step body for consent steps. It shows an empty View and always reports a valid answer. Only an
 * RSConsentSignatureStep gets a result, a new Boolean StepResult built on each call. The result
 * passed to the constructor is ignored.
 */
package com.lorvirix.axon.model.researchstack.steps.consent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * Body of the consent steps: nothing to fill in. A signature step's result is true (agreed), a
 * document section has none.
 */
public class RSConsentBody implements StepBody {

    public Step step;

    public RSConsentBody(Step step, StepResult result) {
        this.step = step;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        return new View(parent.getContext());
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Any other consent step, such as a document section, returns null, so nothing is recorded
        // for it.
        if (!(step instanceof RSConsentSignatureStep)) {
            return null;
        }
        StepResult<Boolean> result = new StepResult<>(step);
        // Skipped gives false. Going on normally gives true.
        result.setResult(!skipped);
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }
}
