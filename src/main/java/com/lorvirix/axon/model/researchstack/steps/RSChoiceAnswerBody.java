package com.lorvirix.axon.model.researchstack.steps;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvirix.axon.R;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * A body whose answer is picked from the step's choices. A result passed in is reused so that an
 * earlier answer is shown again. Skipping clears the answer, and a required step needs one.
 */
public abstract class RSChoiceAnswerBody<S extends Step, T> implements StepBody {

    public S step;
    public StepResult<T> result;

    @SuppressWarnings("unchecked")
    protected RSChoiceAnswerBody(Step step, StepResult result) {
        this.step = (S) step;
        this.result = result != null ? result : new StepResult<>(step);
    }

    /** A vertical body that shows the step's question first. */
    protected LinearLayout bodyWithQuestion(ViewGroup parent) {
        LinearLayout body = new LinearLayout(parent.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(parent.getContext());
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        body.addView(question);
        return body;
    }

    /**
     * Adds a radio button for one choice: checked when it holds the answer, and a tap makes its
     * value the answer.
     */
    protected void addRadioChoice(RadioGroup group, String text, T value) {
        RadioButton button = new RadioButton(group.getContext());
        button.setText(text);
        button.setTextColor(step.getPrincipalTextColor());
        group.addView(button);
        button.setChecked(value.equals(result.getResult()));
        button.setOnClickListener(v -> {
            result.setResult(value);
            isStepEmpty.postValue(false);
        });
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
