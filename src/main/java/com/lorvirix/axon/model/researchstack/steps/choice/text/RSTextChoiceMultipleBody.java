/*
 * Multiple-choice text body. The constructor seeds the checked list from an earlier String[]
 * answer and posts whether it is empty. getBodyView puts one CheckBox per choice under the
 * question. On any change, it rebuilds the list from every box's state, so the order follows the
 * choices rather than the order of taps.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.model.researchstack.steps.RSChoiceAnswerBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/**
 * One check box per choice. The values of the checked choices, in choice order, become the result.
 */
public class RSTextChoiceMultipleBody extends RSChoiceAnswerBody<RSTextChoiceStep, String[]> {

    /**
     * Values of the checked choices. It is cleared and refilled on every change rather than
     * updated one value at a time.
     */
    public List<String> checked = new ArrayList<>();

    public RSTextChoiceMultipleBody(Step step, StepResult result) {
        super(step, result);
        if (this.result.getResult() != null) {
            checked.addAll(Arrays.asList(this.result.getResult()));
        }
        isStepEmpty.postValue(checked.isEmpty());
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = bodyWithQuestion(parent);

        for (MDChoice<String> choice : step.getChoices()) {
            CheckBox box = new CheckBox(parent.getContext());
            box.setText(choice.getText());
            box.setTextColor(step.getPrincipalTextColor());
            box.setChecked(checked.contains(choice.getValue()));
            box.setOnCheckedChangeListener((v, isChecked) -> {
                checked.clear();
                for (int i = 0; i < step.getChoices().size(); i++) {
                    // Child 0 of the body is the question from bodyWithQuestion, so box i sits at
                    // i + 1. Any view added before the boxes would break this mapping. For
                    // example, with choices A, B, C and only B and C checked, checked becomes [B,
                    // C].
                    if (((CheckBox) body.getChildAt(i + 1)).isChecked()) {
                        checked.add(step.getChoices().get(i).getValue());
                    }
                }
                // No boxes checked stores null rather than an empty array, so a required step
                // reads as unanswered.
                result.setResult(checked.isEmpty() ? null : checked.toArray(new String[0]));
                isStepEmpty.postValue(checked.isEmpty());
            });
            body.addView(box);
        }
        return body;
    }
}
