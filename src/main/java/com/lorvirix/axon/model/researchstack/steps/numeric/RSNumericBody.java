/*
 * Renders a numeric question step as a text field with an optional units label, keeps the shared
 * isStepEmpty flag in line with whether the field has text, and checks the typed number against
 * the step's bounds. The host must call getBodyView first, because it stores the context, parent,
 * field and keyboard service that getStepResult and getBodyAnswerState later use. The field text
 * is written to the result only when getStepResult is called; getBodyAnswerState parses it without
 * storing it. While the field is being edited, the parent's submit bar is hidden, and it reappears
 * when focus leaves or Enter is released.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;

import java.text.DecimalFormatSymbols;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSNumericBody implements StepBody
{
    public RSNumericStep         step;
    /**
     * Holds the answer as text; the constructor creates it when no earlier result is passed, so it
     * is not null after construction.
     */
    public StepResult<String>    result;
    public TextView              question;
    public ViewGroup             parent;
    public MDEditText            textEntry;
    public View                  submitBar;
    public Context               context;
    public InputMethodManager    inputMethodManager;
    /**
     * The view type passed to getBodyView; only the value 1 makes getBodyAnswerState paint an
     * empty or unparsable entry in the emphasis color.
     */
    public int                   viewType;

    /**
     * Casts the step, so it must be an RSNumericStep. The empty flag starts as true, and
     * getBodyView clears it when a saved answer exists.
     */
    public RSNumericBody(Step step, StepResult result)
    {
        this.step = (RSNumericStep)step;
        this.result = (result != null) ? result : new StepResult<String>(step);
        StepBody.isStepEmpty.postValue(true);
    }

    @Override public View getBodyView(int viewType, LayoutInflater layoutInflater, ViewGroup parent)
    {
        View view = layoutInflater.inflate(R.layout.md_body_numeric_step, parent, false);
        // parent is kept because getStepResult uses its window token to hide the keyboard.
        this.parent = parent;
        context = parent.getContext();

        this.viewType = viewType;
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView units = view.findViewById(R.id.units);
        units.setText(step.getUnits());
        units.setTextColor(step.getPrincipalTextColor());

        question  = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        textEntry = view.findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());

        if (step.getPlaceholder() != null)
            textEntry.setHint(step.getPlaceholder());
        else
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));

        // A saved answer is read back from the results map under the "answer" key and put into the
        // field, which also marks the step as not empty.
        if (result.getResult() != null)
        {
            isStepEmpty.postValue(false);
            textEntry.setText(result.getResults().get("answer"));
        }

        // Each edit posts whether the field is now blank, so the host can follow the empty state
        // without asking this body.
        textEntry.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                isStepEmpty.postValue(s.length() == 0);
            }

            @Override public void afterTextChanged(Editable s) { }

        });

        // The submit bar is looked up in the parent rather than in the inflated view, which is not
        // attached to the parent at this point.
        submitBar  = parent.findViewById(R.id.rsb_submit_bar);

        // Hides the submit bar while the field has focus and shows it again when focus moves away.
        textEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    submitBar.setVisibility(View.INVISIBLE);
                } else {
                    submitBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // A touch hides the bar at once, even when the field already had focus and no focus change
        // fires; returning false lets the field still handle the touch.
        textEntry.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                submitBar.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // Releasing Enter brings the bar back; returning false leaves the key to the field's own
        // handling.
        textEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // Both input types allow a sign; only decimal steps add the decimal flag.
        if (step.isDecimal())
            textEntry.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        else
           textEntry.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);

        // Units that are null or empty hide the label so that it takes no space.
        if (step.getUnits() == null || step.getUnits().isEmpty())
            ((TextView)view.findViewById(R.id.units)).setVisibility(View.GONE);

        // Override general step layout params
        Resources resources = parent.getResources();
        // Replaces the layout params the inflater gave, so the view fills the width and uses the
        // step side margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(
                R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(
                R.dimen.md_step_margin_right);
        view.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped)
    {
        // A skip clears the answer; otherwise the field text is stored as it is, even if it would
        // fail getBodyAnswerState.
        if (skipped)
             result.setResult(null);
        else
            result.setResult(textEntry.getText().toString());

        // Hides the soft keyboard before the result is handed back.
        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);

        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState()
    {
        // Resets the question and underline to the normal color first, so a highlight left by an
        // earlier failed check is cleared.
        updateTextColorCompat(question, R.color.md_step_text_entry_color);
        ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.md_step_text_entry_color)));

        // A null bound means there is no limit on that side.
        boolean minSet = step.getMinimumFloat() != null;
        boolean maxSet = step.getMaximumFloat() != null;
        float number = 0;

        BodyAnswer answer = BodyAnswer.VALID;

        // For an optional step with a minimum, an empty field is tested as if it held the minimum,
        // so it passes the minimum check.
        if (step.isOptional() && minSet)
            number = step.getMinimumFloat();

        if (!TextUtils.isEmpty(textEntry.getText().toString())) {

            // After the comma swap, "3,5" parses as 3.5; text that still fails to parse makes the
            // answer invalid and skips the range checks.
            try
            {
                // Accept a comma as decimal separator in locales that use one
                number = Float.parseFloat(new DecimalFormatSymbols().getDecimalSeparator() == ','
                        ? textEntry.getText().toString().replace(",", ".") : textEntry.getText().toString());

            } catch (Exception e) {

                answer = BodyAnswer.INVALID;
            }

        } else {

            // An empty field fails only when the step is required.
            if (!step.isOptional())
                answer = BodyAnswer.INVALID;
        }

        // Range checks run only after a successful parse or an accepted empty field.
        if (answer.isValid())
        {
            boolean minGood = true;
            boolean maxGood = true;

            if (minSet)
                minGood = number >= step.getMinimumFloat();

            if (maxSet)
                maxGood = number <= step.getMaximumFloat();

            // With both bounds set, a failure on either side gives one message naming both bounds.
            // For example, bounds 1 and 10 on an integer step with input 12 report "1" and "10";
            // decimal steps show the float bounds instead, such as "1.0".
            if (minSet && maxSet)
            {
                if (!maxGood || !minGood) {

                    answer = new BodyAnswer(false, R.string.md_numeric_step_invalid,
                            String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()),
                            String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                }

            } else {

                // With only one bound set, the message names just that bound.
                if (minSet) {

                    if (!minGood) {

                        answer = new BodyAnswer(false, R.string.md_numeric_step_below_min,
                                String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()));
                    }

                } else {

                    if (maxSet && (!maxGood)) {

                        answer = new BodyAnswer(false, R.string.md_numeric_step_above_max,
                                String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                    }
                }
            }

        } else {

            // Only unparsable or missing input is painted in the emphasis color, and only for view
            // type 1; an out-of-range number returns its message and keeps the normal colors.
            if (viewType == 1) {
                updateTextColorCompat(question, R.color.emphasis);
                ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.emphasis)));
            }
        }

        return answer;
    }

    /**
     * Skips the change when there is no view or no context yet, as is the case before getBodyView
     * has run.
     */
    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int resource) {
        if (textView != null && context != null) {
            textView.setTextColor(ContextCompat.getColor(context, resource));
        }
    }
}
