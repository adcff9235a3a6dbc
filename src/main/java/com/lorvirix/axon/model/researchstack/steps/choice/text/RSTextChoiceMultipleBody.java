package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * One check box per choice. The values of the checked choices, in choice order, become the result.
 */
public class RSTextChoiceMultipleBody implements StepBody {

    public RSTextChoiceStep step;
    public StepResult<String[]> result;
    public List<String> checked = new ArrayList<>();

    public RSTextChoiceMultipleBody(Step step, StepResult result) {
        this.step = (RSTextChoiceStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        if (this.result.getResult() != null) {
            checked.addAll(Arrays.asList(this.result.getResult()));
        }
        isStepEmpty.postValue(checked.isEmpty());
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = new LinearLayout(parent.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(parent.getContext());
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        body.addView(question);

        for (MDChoice<String> choice : step.getChoices()) {
            CheckBox box = new CheckBox(parent.getContext());
            box.setText(choice.getText());
            box.setTextColor(step.getPrincipalTextColor());
            box.setChecked(checked.contains(choice.getValue()));
            box.setOnCheckedChangeListener((v, isChecked) -> {
                checked.clear();
                for (int i = 0; i < step.getChoices().size(); i++) {
                    if (((CheckBox) body.getChildAt(i + 1)).isChecked()) {
                        checked.add(step.getChoices().get(i).getValue());
                    }
                }
                result.setResult(checked.isEmpty() ? null : checked.toArray(new String[0]));
                isStepEmpty.postValue(checked.isEmpty());
            });
            body.addView(box);
        }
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
