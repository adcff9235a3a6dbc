/*
 * Shows a duration question as two NumberPickers, hours and minutes, whose positions index into
 * the string lists that RSTimeIntervalStep supplies. When the view is built, a saved answer in
 * seconds is split into an hour and a minute through AxonUtils, and their list positions are
 * looked up; without a saved answer, the step's default positions are used. getStepResult turns
 * the current positions back into values and stores them as seconds through AxonUtils. Because a
 * value is always selected, the body always reports a valid answer and is never marked empty.
 * Picker text colors are changed through reflection on NumberPicker internals.
 */
package com.lorvirix.axon.model.researchstack.steps.time.interval;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSTimeIntervalBody implements StepBody {
    public static final String TAG = "RSTimeIntervalBody";

    public RSTimeIntervalStep step;
    public StepResult<String> result;

    public NumberPicker hourPicker;
    public NumberPicker minutePicker;

    public RSTimeIntervalBody(Step step, StepResult result) {
        this.step = (RSTimeIntervalStep) step;
        this.result = (result != null) ? result :
                new StepResult<>(step);

        // Both pickers always show a value, so the step counts as answered from the start.
        StepBody.isStepEmpty.postValue(false);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_time_interval_step, parent, false);
        Context context = parent.getContext();

        TextView question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        hourPicker = view.findViewById(R.id.hour_picker);
        // The AxonUtils styling is applied only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            AxonUtils.styleNumberPicker(context, hourPicker);
        }

        minutePicker = view.findViewById(R.id.minute_picker);
        if (Build.VERSION.SDK_INT < 21) {
            AxonUtils.styleNumberPicker(context, minutePicker);
        }

        TextView hourLabel = view.findViewById(R.id.time_interval_hour_label);
        hourLabel.setTextColor(step.getSecondaryTextColor());
        TextView minuteLabel = view.findViewById(R.id.time_interval_minute_label);
        minuteLabel.setTextColor(step.getSecondaryTextColor());

        // Setup hour picker
        hourPicker.setMinValue(step.getHourPickerMin());
        hourPicker.setMaxValue(step.getHourPickerMax());
        // NumberPicker requires the displayed array to have max − min + 1 entries; the hour list
        // gives 24 entries for the range 0 to 23.
        hourPicker.setDisplayedValues(step.getHourPickerValues());
        setNumberPickerTextColor(hourPicker, step.getPrincipalTextColor());

        // Setup minute picker
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setMinValue(step.getMinutePickerMin());
        minutePicker.setMaxValue(step.getMinutePickerMax());
        // The displayed strings come from minuteValues in the same order, so a position maps
        // straight to a minute through getSelectedMinute.
        minutePicker.setDisplayedValues(step.getMinutePickerStringValues());

        setNumberPickerTextColor(minutePicker, step.getPrincipalTextColor());

        // Restore the previous answer if there is one, otherwise use the step defaults
        if (result.getResults().size() > 0 && result.getResults().get("answer") != null) {
            int value = Integer.parseInt(this.result.getResults().get("answer"));
            int[] hourAndMinute = AxonUtils.hoursAndMinutesFromSeconds(value);
            // Positions are found by matching the decimal text of each part against the lists; a
            // value that is not in a list gives indexOf −1.
            hourPicker.setValue(Arrays.asList(step.getHourPickerValues()).indexOf(String.valueOf(hourAndMinute[0])));
            minutePicker.setValue(Arrays.asList(step.getMinutePickerStringValues()).indexOf(String.valueOf(hourAndMinute[1])));
        } else {
            // These positions come from defaultInterval, for example 5400 seconds gives hour
            // position 1.
            hourPicker.setValue(step.getDefaultHourPosition());
            minutePicker.setValue(step.getDefaultMinutePosition());
        }

        // Set horizontal margins
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        p.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(p);
        return view;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Nothing can be invalid here, because the pickers always hold a selection.
        return BodyAnswer.VALID;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            result.setResult(null);
        } else {
            // Picker positions are turned back into an hour and a minute, for example hour
            // position 1 with minute position 2 at stepSize 15 gives 1 h 30 min.
            result.setResult(AxonUtils.hoursAndMinutesToSeconds(step.getSelectedHour(hourPicker.getValue()),
                    step.getSelectedMinute(minutePicker.getValue())));
        }

        return result;
    }

    /**
     * Colors both the wheel paint that draws the rows above and below the selection and the
     * EditText child that shows the selected value. If reflection fails, the error is logged and
     * the colors stay as they were.
     */
    private void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // getDeclaredField searches only the runtime class itself, so a subclass of
                    // NumberPicker would not find this private field.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    Log.e(TAG, "Could not set color: " + e.getMessage());
                }
            }
        }
    }
}
