/*
 * Renders an email-entry question as a ResearchStack step body and turns the typed text into the
 * step's string result. The constructor casts the step to RSEmailStep and reuses a prior result or
 * creates a new one. getBodyView then inflates the layout, keeps the parent, context, view type
 * and keyboard service, and restores any earlier answer. A text listener posts to the shared
 * StepBody.isStepEmpty whether the field is empty. getBodyAnswerState checks the text with
 * AxonUtils.validateEmail and tints the field when it fails, and getStepResult stores the text or
 * null and hides the keyboard; both need getBodyView to have run first.
 */
package com.lorvirix.axon.model.researchstack.steps.email;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSEmailBody implements StepBody {
    public RSEmailStep step;
    public StepResult<String> result;

    public ViewGroup parent;
    public Context context;
    public TextView question;
    public MDEditText textEntry;
    public InputMethodManager inputMethodManager;

    public int viewType;

    /**
     * The step must be an RSEmailStep or the cast throws ClassCastException. Posting true marks
     * the step empty until getBodyView finds a saved answer or the user types.
     */
    public RSEmailBody(Step step, StepResult result) {
        this.step = (RSEmailStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Switches the question text and the field's tint between the emphasis color and the normal
     * entry color; it reads context, so it only works after getBodyView.
     */
    private void badAnswer(boolean bad) {
        if (bad) {
            updateTextColorCompat(question, R.color.emphasis);
            ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.emphasis)));
        } else {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.md_step_text_entry_color)));
        }
    }

    /**
     * An optional step is always valid, even when empty or malformed; a required one needs
     * non-empty text that passes AxonUtils.validateEmail. For example, a required step with empty
     * text returns false without calling the validator.
     */
    private boolean isFieldConsideredValid() {
        boolean notEmpty = !TextUtils.isEmpty(textEntry.getText().toString());
        boolean validAnswer = notEmpty && AxonUtils.validateEmail(textEntry.getText().toString());
        return (step.isOptional() || validAnswer);
    }

    /**
     * Does nothing if the view or the context has not been set yet.
     */
    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorId) {
        if (textView != null && context != null)
            textView.setTextColor(ContextCompat.getColor(context, colorId));
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Resets the colors first, so an earlier error tint is cleared when the answer is now
        // valid or the view type is not 1.
        badAnswer(false);
        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else if (viewType == 1) {
            badAnswer(true);
            return new BodyAnswer(false, R.string.md_email_step_empty);
        }
        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_email_step, parent, false);

        this.parent = parent;
        this.context = parent.getContext();
        this.viewType = viewType;
        // Kept for getStepResult, which hides the soft keyboard.
        this.inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        textEntry = bodyView.findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());

        // Only a null placeholder falls back to the localized default hint; an empty string is
        // still set as the hint.
        String placeholder = step.getPlaceholder();
        if (placeholder != null) {
            textEntry.setHint(placeholder);
        } else {
            String localizedHint = LocaleUtils.getLocalizedString(
                    context, R.string.rsb_hint_step_body_text);
            textEntry.setHint(localizedHint);
        }

        question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        String prevResult = result.getResult();
        // Restoring a saved answer also posts false, so the shared empty flag matches the
        // prefilled text.
        if (!TextUtils.isEmpty(prevResult)) {
            StepBody.isStepEmpty.postValue(false);
            textEntry.setText(prevResult);
        }

        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the shared flag tracks whether the field is currently
                // empty.
                StepBody.isStepEmpty.postValue(s.length() == 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Horizontal margins are applied on the body view itself
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(params);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            // Skipping clears any earlier answer, so a skipped step saves null rather than stale
            // text.
            result.setResult(null);
        } else {
            result.setResult(textEntry.getText().toString());
        }
        // parent is set in getBodyView; calling this before it throws NullPointerException.
        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        return result;
    }
}
