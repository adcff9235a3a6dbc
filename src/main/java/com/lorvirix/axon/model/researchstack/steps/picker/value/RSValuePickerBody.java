package com.lorvirix.axon.model.researchstack.steps.picker.value;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvirix.axon.R;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * A wheel with the choices' texts. The value of the choice shown becomes the result, the first
 * choice until the wheel is turned.
 */
public class RSValuePickerBody implements StepBody {

    public RSValuePickerStep step;
    public StepResult<String> result;

    public RSValuePickerBody(Step step, StepResult result) {
        this.step = (RSValuePickerStep) step;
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

        List<String> values = step.getChoicesValues();
        NumberPicker picker = new NumberPicker(parent.getContext());
        if (!values.isEmpty()) {
            picker.setMinValue(0);
            picker.setMaxValue(values.size() - 1);
            picker.setDisplayedValues(step.getChoicesText().toArray(new String[0]));
            picker.setValue(Math.max(0, values.indexOf(result.getResult())));
            result.setResult(values.get(picker.getValue()));
            isStepEmpty.postValue(false);
        }
        picker.setOnValueChangedListener((p, oldValue, newValue) -> {
            result.setResult(values.get(newValue));
            isStepEmpty.postValue(false);
        });
        body.addView(picker);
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
