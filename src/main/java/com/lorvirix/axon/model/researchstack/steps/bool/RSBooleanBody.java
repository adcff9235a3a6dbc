/*
 * A yes/no question body that stores its answer as the string "true" or "false" in a StepResult.
 * getBodyView inflates the layout, restores any saved answer and wires the two radio buttons so
 * that each click writes the result and clears the shared StepBody.isStepEmpty flag.
 * getBodyAnswerState validates that result and colours the question on failure, so getBodyView has
 * to run first to set the question view. getStepResult returns the same result object, cleared
 * when the step is skipped.
 */
package com.lorvirix.axon.model.researchstack.steps.bool;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.lorvirix.axon.R;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

/**
 * Radio group step body that supports yes and no selection only
 */
public class RSBooleanBody implements StepBody {
    public RSBooleanStep   step;
    /**
     * Holds "true", "false" or null when nothing is chosen or the step was skipped.
     */
    public StepResult<String> result;
    public TextView question;
    /**
     * Copied from getBodyView; only the value 1 makes getBodyAnswerState show the failure colour
     * and message.
     */
    public int viewType;

    public RSBooleanBody(Step step, StepResult result) {
        this.step = (RSBooleanStep)step;
        // A null result is replaced with an empty one, so later getResult and setResult calls need
        // no null checks.
        this.result = result != null ? result : new StepResult<>(step);

        // Starts the shared flag as empty; getBodyView sets it back to false when a saved answer
        // exists.
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Optional steps are always valid; required ones need a non-empty string, so a required step
     * with no click (result null) is invalid.
     */
    private boolean isFieldConsideredValid() {
        boolean hasResult = result != null
                && !TextUtils.isEmpty(result.getResult());

        return (step.isOptional() || hasResult);
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Reset first, so a failure colour from an earlier check is cleared once the answer
        // becomes valid.
        question.setTextColor(step.getPrincipalTextColor());

        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else if (viewType == 1) {
            question.setTextColor(step.getActionFailedColor());
            return new BodyAnswer(false, R.string.md_boolean_step_not_valid);
        } else {
            return BodyAnswer.INVALID;
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching, because the caller adds the returned view to parent itself.
        View body = inflater.inflate(R.layout.md_body_boolean_step, parent, false);
        this.viewType = viewType;

        // Kept in a field because getBodyAnswerState recolours it later.
        question = (TextView) body.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        RadioButton yesButton = (AppCompatRadioButton) body.findViewById(R.id.answer_yes);
        yesButton.setTextColor(step.getPrincipalTextColor());
        CompoundButtonCompat.setButtonTintList(yesButton, ColorStateList.valueOf(step.getPrimaryColor()));

        RadioButton noButton = (AppCompatRadioButton) body.findViewById(R.id.answer_no);
        noButton.setTextColor(step.getPrincipalTextColor());
        CompoundButtonCompat.setButtonTintList(noButton, ColorStateList.valueOf(step.getPrimaryColor()));

        // Set previous saved result
        if (result.getResult() != null) {
            isStepEmpty.postValue(false);
            switch(result.getResult()) {
                case "true":
                    yesButton.setChecked(true);
                    break;
                case "false":
                    noButton.setChecked(true);
                    break;
            }
        }

        // Listen for clicks and set result
        yesButton.setOnClickListener((view) -> {
            // Each click writes the string form of the answer straight into the shared result
            // object, so no separate save step is needed.
            isStepEmpty.postValue(false);
            result.setResult("true");
        });
        noButton.setOnClickListener((view) -> {
            isStepEmpty.postValue(false);
            result.setResult("false");
        });


        Resources resources = parent.getResources();
        // Full width with wrap-content height, inset on both sides by the step margin dimensions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Spacing on sides
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);

        body.setLayoutParams(layoutParams);

        return body;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Skipped, return empty results
        if (skipped) {
            // The same result object is cleared and returned, so a skip erases any earlier choice.
            result.setResult(null);
        }

        return result;
    }
}
