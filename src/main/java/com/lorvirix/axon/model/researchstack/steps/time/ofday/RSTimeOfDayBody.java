/*
 * Shows a time picker for an RSTimeOfDayStep and turns the chosen time into a String step result.
 * The constructor reuses the given result or makes a new one. getBodyView fills the picker from a
 * saved "answer" or from the step's defaults, and getStepResult reads the picker back and joins
 * hour and minute with a colon. getBodyView must run before getStepResult(false), since only
 * getBodyView sets timePicker.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * Body to retrieve time from a time picker and save it as a StepResult of String. Format: HH:mm.
 */

public class RSTimeOfDayBody implements StepBody {

    public RSTimeOfDayStep step;
    public StepResult<String> result;
    public TimePicker timePicker;

    /**
     * Casting means any step that is not an RSTimeOfDayStep throws ClassCastException here. A null
     * result is replaced by a fresh one, so later code never checks for null.
     */
    public RSTimeOfDayBody(Step step, StepResult result) {
        this.step = (RSTimeOfDayStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        StepBody.isStepEmpty.postValue(false);
    }

    /**
     * Returns VALID in every case, so the step can advance even if the picker was never touched.
     */
    @Override
    public BodyAnswer getBodyAnswerState() {
        //The user does not need to pick an option on this step.
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int i, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        final View viewToInflate = layoutInflater.inflate(R.layout.md_body_time_step, viewGroup, false);
        final Context context = viewGroup.getContext();
        timePicker = viewToInflate.findViewById(R.id.time_picker);
        TextView questionView = viewToInflate.findViewById(R.id.question);

        questionView.setText(step.getQuestion());
        questionView.setTextColor(step.getPrincipalTextColor());

        // The extra styling is applied only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AxonUtils.styleTimePicker(context, timePicker);
        }

        //If a result exists,set it on the picker, otherwise, set default values
        if (result.getResults().size() > 0 && result.getResults().get("answer") != null) {
            // The saved answer is split on the colon into hour and minute, so "07:30" gives hour 7
            // and minute 30. A value with no colon or with non-digit parts throws.
            String selectedTime = result.getResults().get("answer");
            String[] selectedTimeArray = selectedTime.split(":");
            timePicker.setCurrentHour(Integer.parseInt(selectedTimeArray[0]));
            timePicker.setCurrentMinute(Integer.parseInt(selectedTimeArray[1]));
        } else {
            // Defaults are applied only when greater than zero. A default hour of 0 leaves the
            // picker at its own starting time instead of forcing midnight.
            if (step.getDefaultHour() > 0) {
                timePicker.setCurrentHour(step.getDefaultHour());
            }
            if (step.getDefaultMinute() > 0) {
                timePicker.setCurrentMinute(step.getDefaultMinute());
            }
        }

        Resources res = viewGroup.getResources();

        // The body spans the full width, with left and right margins taken from dimension
        // resources.
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);

        viewToInflate.setLayoutParams(layoutParams);

        return viewToInflate;
    }

    @Override
    public StepResult getStepResult(boolean b) {
        // True means the step was skipped, so the stored result is cleared to null rather than
        // read from the picker.
        if (b) {

            //Step was flagged as skipped.
            result.setResult(null);
        } else {
            //The step was not flagged as skipped. Therefore the user has made a choice.
            String result = AxonUtils.padWithZero(String.valueOf(timePicker.getCurrentHour())) +
                    ":" + AxonUtils.padWithZero(String.valueOf(timePicker
                    .getCurrentMinute()));
            // Uses this.result because the local String above shadows the field.
            this.result.setResult(result);
        }

        // Returns the field either way: null when skipped, otherwise the time read from the
        // picker.
        return result;
    }
}
