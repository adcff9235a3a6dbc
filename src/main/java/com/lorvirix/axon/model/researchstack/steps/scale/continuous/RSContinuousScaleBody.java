/*
 * Renders a slider step whose seek bar moves in fixed steps from the step's minimum, shows the
 * chosen value as text, and keeps it in the result as a locale-formatted string. getBodyView sets
 * the step size from the number of fraction digits, restores a saved answer or an in-range
 * default, and attaches a listener that rewrites the result on each progress change. Because the
 * listener keeps the result current, getStepResult only has to clear it on a skip.
 * getBodyAnswerState accepts any answer for optional steps; required steps need a non-empty
 * result.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.continuous;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSContinuousScaleBody implements StepBody
{
    public RSContinuousScaleStep step;
    public StepResult<String> result;
    public TextView question;
    public Context context;
    public int viewType;
    /**
     * Number of fraction digits taken from the step; fractionDigitLength is the matching step
     * size, such as 0.1 for one digit.
     */
    public int fractionDigitValue;
    public float fractionDigitLength;

    public RSContinuousScaleBody(Step step, StepResult result) {
        this.step = (RSContinuousScaleStep)step;
        this.result = (result != null) ? result : new StepResult<>(step);
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view;
        this.viewType = viewType;
        context = parent.getContext();

        // The vertical flag only picks which layout file is inflated; the same view ids are looked
        // up in either one.
        if (step.isVerticalLayout()) {
            view = inflater.inflate(R.layout.md_body_continuous_scale_step_vertical, parent, false);
        } else {
            view = inflater.inflate(R.layout.md_body_continuous_scale_step, parent, false);
        }

        question  = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        final TextView selectedChoice = view.findViewById(R.id.selected_choice_text);
        selectedChoice.setTextColor(step.getPrincipalTextColor());

        TextView min  = view.findViewById(R.id.continuous_scale_minimum);
        min.setText(String.valueOf(step.getMinimumValue()));
        min.setTextColor(step.getSecondaryTextColor());

        TextView max  = view.findViewById(R.id.continuous_scale_maximum);
        max.setText(String.valueOf(step.getMaximumValue()));
        max.setTextColor(step.getSecondaryTextColor());

        TextView minDesc  = view.findViewById(R.id.continuous_scale_minimum_desc);
        minDesc.setText(step.getMinimumDescription());

        TextView maxDesc  = view.findViewById(R.id.continuous_scale_maximum_desc);
        maxDesc.setText(step.getMaximumDescription());

        // Must be set before getFractionDigitLength is called, because that method reads this
        // field.
        fractionDigitValue = step.getFractionDigitValue();
        fractionDigitLength = getFractionDigitLength();

        final SeekBar seekBar  = view.findViewById(R.id.continuous_scale_seekbar);
        // The bar counts whole steps above the minimum; with minimum 0, maximum 100 and no
        // fraction digits, the step is 1 and the maximum progress is 100.
        seekBar.setMax((int)((step.getMaximumValue() - step.getMinimumValue()) / (fractionDigitLength)));
        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);

        int defaultValue = step.getDefaultValue();

        // A saved answer takes priority over the default.
        if (!TextUtils.isEmpty(result.getResult())) {
            isStepEmpty.postValue(false);
            selectedChoice.setText(result.getResults().get("answer"));
            // Progress is recovered from the saved text by parsing it with commas turned into
            // dots, subtracting the minimum and dividing by the step size; with minimum 10 and
            // step 1, "35" gives progress 25.
            if (fractionDigitLength == 0)
                seekBar.setProgress((int)(Integer.parseInt(result.getResults().get("answer")) / (fractionDigitLength)));
            else
                seekBar.setProgress((int)((Float.parseFloat(result.getResults().get("answer").replace(",", ".")) - step.getMinimumValue()) / (fractionDigitLength)));

        } else {

            // A default counts only if it lies within the bounds and is not the Integer.MIN_VALUE
            // marker for no default; it is written to the result right away, so the step starts
            // out answered.
            if (defaultValue >= step.getMinimumValue() && (defaultValue <= step.getMaximumValue() && defaultValue != Integer.MIN_VALUE)) {
                isStepEmpty.postValue(false);
                result.setResult(String.valueOf(defaultValue));
                selectedChoice.setText(String.valueOf(defaultValue));
                seekBar.setProgress((int)((defaultValue - step.getMinimumValue()) / (fractionDigitLength)));
            } else {
                // Hide the thumb until the user touches the bar
                seekBar.getThumb().mutate().setAlpha(0);
            }
        }

        // The listener is attached after the initial progress is set, so restoring a value does
        // not rewrite the result.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Every change, whether from the user or not, marks the step as answered and stores
            // the same formatted text that is shown.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                isStepEmpty.postValue(false);
                selectedChoice.setText(formattedResult(progress));
                result.setResult(formattedResult(progress));
            }

            // On the first touch of a hidden thumb, makes it visible again and puts the secondary
            // color back.
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBar.getThumb().getAlpha() == 0) {
                    // mutate() gives this thumb its own drawable state, so the alpha change does
                    // not spread to other drawables that share it.
                    seekBar.getThumb().mutate().setAlpha(255);
                    seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // With no answer, a tap that leaves progress at 0 fires no change
                // event, so the minimum answer is recorded here directly.
                if (TextUtils.isEmpty(result.getResult()))
                    onProgressChanged(seekBar, 0, true);
            }

        });

        // Override general step layout params
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(
                R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(
                R.dimen.md_step_margin_right);
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * The seek bar listener keeps the result up to date, so only a skip needs to change it here.
     */
    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            result.setResult(null);
        }
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // For view type 1, a failed check colors the question and returns a message; other view
        // types get the plain invalid answer.
        if (isFieldConsideredValid()) {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        } else {
            if (viewType == 1) {
                updateTextColorCompat(question, R.color.emphasis);
                return new BodyAnswer(false, R.string.md_boolean_step_not_valid);
            } else {
                return BodyAnswer.INVALID;
            }
        }
    }

    private boolean isFieldConsideredValid() {
        boolean optional = step.isOptional();
        // An answer counts as given when the results map holds any entry.
        boolean answerGiven = result != null && !result.getResults().isEmpty();
        return optional || answerGiven;
    }

    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int resource) {
        if (textView != null && context != null) {
            textView.setTextColor(ContextCompat.getColor(context, resource));
        }
    }

    /**
     * Maps 1 to 4 fraction digits to step sizes from 0.1 down to 0.0001; 0 and any other value use
     * a step of 1.
     */
    private float getFractionDigitLength() {
        switch (fractionDigitValue) {
            case 1:
                return 0.1f;
            case 2:
                return 0.01f;
            case 3:
                return 0.001f;
            case 4:
                return 0.0001f;
            case 0:
            default:
                return 1f;
        }
    }

    /**
     * Turns a progress count into the minimum plus progress times the step size, printed with as
     * many decimals as there are fraction digits and in the locale LocaleUtils reports as
     * preferred. With minimum 0 and one digit, progress 37 gives "3.7", or "3,7" in a comma
     * locale. With no fraction digits, the value is cut to an int, so minimum 10 and progress 25
     * give "35".
     */
    private String formattedResult(int progress) {
        Locale locale = LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(context));
        switch (fractionDigitValue) {
            case 1:
                return String.format(locale, "%.1f", step.getMinimumValue() + progress * fractionDigitLength);
            case 2:
                return String.format(locale, "%.2f", step.getMinimumValue() + progress * fractionDigitLength);
            case 3:
                return String.format(locale, "%.3f", step.getMinimumValue() + progress * fractionDigitLength);
            case 4:
                return String.format(locale, "%.4f", step.getMinimumValue() + progress * fractionDigitLength);
            case 0:
            default:
                return String.format(locale, "%1$s", (int) (step.getMinimumValue() + progress * fractionDigitLength));
        }
    }
}
