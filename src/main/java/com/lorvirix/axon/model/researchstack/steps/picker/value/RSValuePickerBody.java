/*
 * Value-picker body. It builds a NumberPicker over indexes 0 to n − 1 that shows the choice texts,
 * and maps the index back to the choice value for the result. The texts and values must line up
 * index by index. Building the view stores a value at once, so the step counts as answered before
 * the wheel is turned.
 */
package com.lorvirix.axon.model.researchstack.steps.picker.value;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lorvirix.axon.model.researchstack.steps.RSChoiceAnswerBody;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/**
 * A wheel with the choices' texts. The value of the choice shown becomes the result, the first
 * choice until the wheel is turned.
 */
public class RSValuePickerBody extends RSChoiceAnswerBody<RSValuePickerStep, String> {

    public RSValuePickerBody(Step step, StepResult result) {
        super(step, result);
        isStepEmpty.postValue(this.result.getResult() == null);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = bodyWithQuestion(parent);

        List<String> values = step.getChoicesValues();
        NumberPicker picker = new NumberPicker(parent.getContext());
        // With no choices, no range is set and no value is stored, so the step stays empty.
        if (!values.isEmpty()) {
            picker.setMinValue(0);
            picker.setMaxValue(values.size() - 1);
            picker.setDisplayedValues(step.getChoicesText().toArray(new String[0]));
            // indexOf gives -1 for a null or unknown earlier answer, and Math.max lifts that to 0.
            // For example, with values [a, b, c] and an earlier b, the wheel starts at 1. With no
            // earlier answer, it starts at 0 and a is stored on the next line.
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
}
