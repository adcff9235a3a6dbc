package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * One radio button per choice. The value of the checked choice becomes the result.
 */
public class RSTextChoiceSingleBody implements StepBody {

    public RSTextChoiceStep step;
    public StepResult<String> result;

    public RSTextChoiceSingleBody(Step step, StepResult result) {
        this.step = (RSTextChoiceStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        isStepEmpty.postValue(this.result.getResult() == null);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = new LinearLayout(parent.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(parent.getContext());
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        body.addView(question);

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

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            result.setResult(null);
        }
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return step.isOptional() || result.getResult() != null ? BodyAnswer.VALID
                : new BodyAnswer(false, R.string.md_text_choice_step_empty);
    }
}
