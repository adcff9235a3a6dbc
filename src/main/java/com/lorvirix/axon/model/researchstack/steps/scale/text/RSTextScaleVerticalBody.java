/*
 * Shows a text-scale step as a seek bar with a stack of clickable labels, one per choice, beside
 * it. It works on a reversed copy of the step's choices, and every mapping follows one rule:
 * progress p stands for choices.get(totalChoicesForSeekbar - p), which is the step's own choice at
 * index p. getBodyView sets up the bar, restores or defaults the answer and defers label creation
 * until the first layout pass; the bar listener and label clicks then write the picked value into
 * the result, which getStepResult returns.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.model.researchstack.view.VerticalSeekBarContainer;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSTextScaleVerticalBody implements StepBody {

    public RSTextScaleStep step;
    public StepResult<String> result;
    /**
     * Filled with labels by addTickMarkTextLabels after the first layout.
     */
    public LinearLayout tickMarkLabelsRelativeLayout;
    public List<MDChoice<String>> choices;
    /**
     * Index of the last choice and the bar's maximum; four choices give 3.
     */
    public int totalChoicesForSeekbar;
    public SeekBar seekBar;
    public VerticalSeekBarContainer verticalSeekBarContainer;
    public Context context;

    public RSTextScaleVerticalBody(Step step, StepResult result) {
        this.step = (RSTextScaleStep) step;
        this.result = result != null ? result : new StepResult<>(step);
    }

    /**
     * Runs from the global layout callback, after getBodyView has set choices,
     * totalChoicesForSeekbar and seekBar, which it relies on. The container's layout params must
     * be LinearLayout ones for the cast to hold.
     */
    private void addTickMarkTextLabels() {

        TextView tickMarkLabelTextView;
        LinearLayout.LayoutParams lparams;
        LinearLayout.LayoutParams layoutParams;

        int marginSize = getMarginforSize(choices.size());
        layoutParams = (LinearLayout.LayoutParams) verticalSeekBarContainer.getLayoutParams();
        // Equal top and bottom margins, sized by getMarginforSize from the number of choices.
        layoutParams.setMargins(0,marginSize, 0, marginSize);
        verticalSeekBarContainer.setLayoutParams(layoutParams);

        for (int i = 0; i < choices.size(); i++) {
            tickMarkLabelTextView = new TextView(context);
            // Weight 1 gives every label an equal share of the container.
            lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            tickMarkLabelTextView.setText(choices.get(i).getText());
            tickMarkLabelTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tickMarkLabelTextView.setLayoutParams(lparams);

            // Inverse the order to match the seekbar visually
            int tickValue = totalChoicesForSeekbar - i;
            // With choices A, B, C, D the reversed copy is D, C, B, A, so the first label shows D
            // and is tagged 3, the bar position that selects D.
            tickMarkLabelTextView.setTag(tickValue);

            tickMarkLabelTextView.setOnClickListener(v -> {
                int tick = (Integer) v.getTag();
                seekBar.setProgress(tick);
                // Writes the value directly as well, since a click on the label at the current
                // position changes no progress and the bar's listener is then not told.
                result.setResult(choices.get(totalChoicesForSeekbar - tick).getValue());
                // A first pick through a label also reveals a hidden thumb.
                if (seekBar.getThumb().getAlpha() == 0){
                    seekBar.getThumb().mutate().setAlpha(255);
                    seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            });
            tickMarkLabelsRelativeLayout.addView(tickMarkLabelTextView);
        }

    }

    /**
     * Returns AxonUtils.pxFromDp of a value that shrinks as the count grows, from 74 for two
     * choices to 2 for ten; any other count, including one or more than ten, gets 0.
     */
    private int getMarginforSize(int size){
        switch (size){
            case 2:
                return AxonUtils.pxFromDp(context, 74f);
            case 3:
                return AxonUtils.pxFromDp(context, 44f);
            case 4:
                return AxonUtils.pxFromDp(context, 30f);
            case 5:
                return AxonUtils.pxFromDp(context, 22f);
            case 6:
                return AxonUtils.pxFromDp(context, 14f);
            case 7:
                return AxonUtils.pxFromDp(context, 10f);
            case 8:
                return AxonUtils.pxFromDp(context, 8f);
            case 9:
                return AxonUtils.pxFromDp(context, 4f);
            case 10:
                return AxonUtils.pxFromDp(context, 2f);
            default:
                return 0;
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Unlike the horizontal body, an optional step is not treated as valid without an answer.
        boolean hasResult = result != null && !result.getResults().isEmpty();
        if(hasResult) {
            return BodyAnswer.VALID;
        }else {
            return BodyAnswer.INVALID;
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_text_scale_step_vertical, parent, false);

        context = parent.getContext();
        verticalSeekBarContainer = bodyView.findViewById(R.id.seekbar_wrapper);
        tickMarkLabelsRelativeLayout = bodyView.findViewById(R.id.tick_mark_labels_rl);

        // Removes itself before adding labels so they are built once, not on every later layout
        // pass.
        tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tickMarkLabelsRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        addTickMarkTextLabels();
                    }
                });

        TextView question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        choices = new ArrayList<>(step.getChoices());
        // Reverse the order to match intuitive seekbar
        // Reverses a copy, so the step's own list keeps its order for every view built.
        Collections.reverse(choices);
        totalChoicesForSeekbar = choices.size() - 1;

        seekBar = bodyView.findViewById(R.id.text_scale_seekbar);
        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);

        // A saved answer is matched by value against the entry under "answer", and its index in
        // the reversed copy is turned back into a progress: D at index 0 of D, C, B, A gives 3.
        if (result.getResults().size() > 0){
            for (MDChoice<String> choice : choices){
                if (choice.getValue().equals(result.getResults().get("answer"))){
                    seekBar.setProgress(totalChoicesForSeekbar - choices.indexOf(choice));
                }
            }
        } else {
            // The default index is used as the progress directly, counted from the bottom, and the
            // value of the choice at that progress is stored.
            if (step.getDefaultIndex() >=0 && step.getDefaultIndex() < choices.size() ){
                seekBar.setProgress(step.getDefaultIndex());
                // The bar listener is set only below, so the value is written here: default 1 over
                // A, B, C, D sets progress 1 and stores B.
                result.setResult(choices.get(totalChoicesForSeekbar - step.getDefaultIndex()).getValue());
            } else {
                // No answer and no usable default: the thumb stays hidden until a touch or a label
                // click reveals it.
                seekBar.getThumb().mutate().setAlpha(0);
            }
        }

        seekBar.setMax(totalChoicesForSeekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Maps the position back through the reversed copy; position 0 stores the step's
                // first choice.
                result.setResult(choices.get(totalChoicesForSeekbar - i).getValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBar.getThumb().getAlpha() == 0){
                    seekBar.getThumb().mutate().setAlpha(255);
                    seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Nothing is stored here, so a touch that leaves the position unchanged records no
            // answer.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Resources resources = parent.getResources();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            // A skipped step clears the answer but still returns the same result object.
            result.setResult(null);
        }
        return result;
    }

}
