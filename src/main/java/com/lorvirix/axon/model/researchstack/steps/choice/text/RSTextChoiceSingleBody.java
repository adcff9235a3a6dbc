package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

        RadioGroup group = new RadioGroup(parent.getContext());
        for (MDChoice<String> choice : step.getChoices()) {
            RadioButton button = new RadioButton(parent.getContext());
            button.setText(choice.getText());
            button.setTextColor(step.getPrincipalTextColor());
            group.addView(button);
            button.setChecked(choice.getValue().equals(result.getResult()));
            button.setOnClickListener(v -> {
                result.setResult(choice.getValue());
                isStepEmpty.postValue(false);
            });
        }
        body.addView(group);
        return body;
    }
}
