/*
 * Single-choice text body. Through addRadioChoice, an earlier String answer keeps its button
 * checked and a tap stores the tapped choice's value. The constructor posts whether an answer
 * already exists, so the empty state is right before any tap.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.model.researchstack.steps.RSChoiceAnswerBody;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/**
 * One radio button per choice. The value of the checked choice becomes the result.
 */
public class RSTextChoiceSingleBody extends RSChoiceAnswerBody<RSTextChoiceStep, String> {

    public RSTextChoiceSingleBody(Step step, StepResult result) {
        super(step, result);
        isStepEmpty.postValue(this.result.getResult() == null);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = bodyWithQuestion(parent);

        // All the buttons share one RadioGroup, so checking one unchecks the rest.
        RadioGroup group = new RadioGroup(parent.getContext());
        for (MDChoice<String> choice : step.getChoices()) {
            addRadioChoice(group, choice.getText(), choice.getValue());
        }
        body.addView(group);
        return body;
    }
}
