/*
 * Integer-scale body. If there is no earlier answer, the constructor stores the choice whose value
 * equals the step's default string, then posts the empty state. getBodyView stacks the question,
 * the minimum description, the radio group and the maximum description, leaving out null texts. A
 * horizontal group is placed inside a HorizontalScrollView so long scales can scroll sideways.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.integer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvirix.axon.model.researchstack.steps.RSChoiceAnswerBody;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/**
 * One radio button per value of the scale, in a row or, for a vertical step, in a column between
 * the minimum and maximum descriptions. The checked value (as text) becomes the result; a default
 * inside the scale is checked and stored at once.
 */
public class RSIntegerScaleBody extends RSChoiceAnswerBody<RSIntegerScaleStep, String> {

    public RSIntegerScaleBody(Step step, StepResult result) {
        super(step, result);
        if (this.result.getResult() == null) {
            // Every choice is compared with the default string. For example, with values 1 to 5
            // and a default of 3, the result becomes 3. A default that matches no choice leaves
            // the result null and the step empty. If several values matched, the last one would
            // win.
            for (Choice<String> choice : this.step.getChoices()) {
                if (choice.getValue().equals(this.step.getDefaultValueString())) {
                    this.result.setResult(choice.getValue());
                }
            }
        }
        isStepEmpty.postValue(this.result.getResult() == null);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = new LinearLayout(parent.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        addText(body, step.getQuestion(), step.getPrincipalTextColor());
        addText(body, step.getMinimumDescription(), step.getSecondaryTextColor());

        RadioGroup group = new RadioGroup(parent.getContext());
        // isVerticalLayout sets both the group's direction and, below, whether it gets wrapped in
        // a scroll view.
        group.setOrientation(step.isVerticalLayout() ? RadioGroup.VERTICAL : RadioGroup.HORIZONTAL);
        for (Choice<String> choice : step.getChoices()) {
            addRadioChoice(group, choice.getText(), choice.getValue());
        }
        if (step.isVerticalLayout()) {
            body.addView(group);
        } else {
            HorizontalScrollView scroll = new HorizontalScrollView(parent.getContext());
            scroll.addView(group);
            body.addView(scroll);
        }
        addText(body, step.getMaximumDescription(), step.getSecondaryTextColor());
        return body;
    }

    /**
     * Adds a TextView only for non-null text, so a missing question or description leaves no blank
     * row.
     */
    private void addText(LinearLayout body, String text, int color) {
        if (text != null) {
            TextView view = new TextView(body.getContext());
            view.setText(text);
            view.setTextColor(color);
            body.addView(view);
        }
    }
}
