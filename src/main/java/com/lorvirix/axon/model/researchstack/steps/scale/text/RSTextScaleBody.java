/*
 * Shows a text-scale step as a horizontal seek bar with one position per choice, end labels taken
 * from the first and last choices, and the picked choice's text shown beside the question.
 * getBodyView builds the view, restores a saved answer or applies the step's default index, and
 * installs the listener that writes each picked value into the result and posts false to
 * isStepEmpty. The question view, context and view type it captures are what getBodyAnswerState
 * later uses to recolor the question and pick its message. getStepResult hands back that same
 * result object.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text;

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
import com.lorvirix.axon.model.MDChoice;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

public class RSTextScaleBody implements StepBody {

    /**
     * Null until getBodyView runs; getBodyAnswerState recolors it.
     */
    public TextView question;

    public RSTextScaleStep step;
    public StepResult<String> result;

    /**
     * Set at the end of getBodyView; while it is null, updateTextColorCompat does nothing.
     */
    public Context context;
    public List<MDChoice<String>> choices;

    /**
     * Only the value 1 gets the emphasized question and the not-valid message when the answer is
     * missing.
     */
    public int viewType;

    public RSTextScaleBody(Step step, StepResult result) {
        this.step = (RSTextScaleStep) step;
        // A missing result is replaced by an empty one, so later code never checks it for null;
        // isStepEmpty starts as true.
        this.result = result != null ? result : new StepResult<>(step);
        isStepEmpty.postValue(true);
    }

    /**
     * Valid when the result holds any entry, or when the step is optional even with none.
     */
    private boolean isFieldConsideredValid() {
        boolean hasResult = result != null && !result.getResults().isEmpty();

        boolean optional = step.isOptional();

        return hasResult || optional;
    }

    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorResId) {
        if (textView == null || context == null) {
            return;
        }
        textView.setTextColor(ContextCompat.getColor(context, colorResId));
    }

    /**
     * An invalid answer recolors the question only for view type 1; other types get the plain
     * INVALID with no color change.
     */
    @Override
    public BodyAnswer getBodyAnswerState() {
        if(isFieldConsideredValid()) {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        }else {
            if (viewType == 1){
                updateTextColorCompat(question, R.color.emphasis);
                return new BodyAnswer(false, R.string.md_step_body_text_not_valid);
            }else {
                return BodyAnswer.INVALID;
            }
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_text_scale_step, parent, false);

        question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        TextView selectedChoice = bodyView.findViewById(R.id.selected_choice_text);
        selectedChoice.setTextColor(step.getPrincipalTextColor());

        choices = step.getChoices();
        // Last index, which becomes the seek bar's maximum: five choices give positions 0 to 4.
        // The list must hold at least one choice, since its first and last entries are read.
        int totalChoicesForSeekbar = choices.size() - 1;

        TextView min = bodyView.findViewById(R.id.text_scale_minimum);
        min.setText(choices.get(0).getText());
        min.setTextColor(step.getSecondaryTextColor());

        TextView max = bodyView.findViewById(R.id.text_scale_maximum);
        max.setText(choices.get(totalChoicesForSeekbar).getText());
        max.setTextColor(step.getSecondaryTextColor());

        SeekBar seekBar = bodyView.findViewById(R.id.text_scale_seekbar);
        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);

        // Restores a saved answer by finding the choice whose value equals the entry under
        // "answer" and moving the bar to that choice's index.
        if (result.getResults().size() > 0){
            isStepEmpty.postValue(false);
            for (MDChoice<String> choice : choices){
                if (choice.getValue().equals(result.getResults().get("answer"))){
                    selectedChoice.setText(choice.getText());
                    seekBar.setProgress(choices.indexOf(choice));
                }
            }
        } else {
            // The default is used only when it is a valid index. Its choice's value is stored.
            if (step.getDefaultIndex() >=0 && step.getDefaultIndex() < choices.size() ){
                isStepEmpty.postValue(false);
                selectedChoice.setText(choices.get(step.getDefaultIndex()).getText());
                seekBar.setProgress(step.getDefaultIndex());
                // The listener is installed only below, so these setProgress calls never reach it
                // and the default's value has to be written here.
                result.setResult(choices.get(step.getDefaultIndex()).getValue());
            } else {
                // No answer and no usable default: the thumb is hidden until the first touch;
                // mutate keeps the alpha change off other users of the same drawable.
                seekBar.getThumb().mutate().setAlpha(0);
            }
        }

        seekBar.setMax(totalChoicesForSeekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress equals the choice index.
                selectedChoice.setText(choices.get(i).getText());
                result.setResult(choices.get(i).getValue());
                isStepEmpty.postValue(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reveals a thumb hidden at build time and reapplies its tint.
                if (seekBar.getThumb().getAlpha() == 0){
                    seekBar.getThumb().mutate().setAlpha(255);
                    seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A touch released with no stored answer, such as a tap that leaves the bar at
                // position 0, records the first choice through the same path as a drag, without
                // moving the bar.
                if (TextUtils.isEmpty(result.getResult())){
                    if (choices != null && choices.size() > 0){
                        onProgressChanged(seekBar, 0, true);
                    }
                }
            }
        });

        Resources resources = parent.getResources();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(layoutParams);

        context = parent.getContext();
        this.viewType = viewType;
        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // A skipped step clears the answer but still returns the same result object.
        if (skipped) {
            result.setResult(null);
        }
        return result;
    }

}
