/*
 * Shows the closing screen of a task: a title, an optional HTML description with clickable links,
 * an animated success or failure checkmark and a single Done button. initialize casts the step to
 * RSCompletionStep and builds the view. setCallbacks wraps the framework's callbacks so that each
 * save sends a fresh StepResult holding the step's success flag. Both Done and back go through
 * those wrapped callbacks, so setCallbacks must have run before either is used.
 */
package com.lorvirix.axon.model.researchstack.steps.completion;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.lorvirix.axon.R;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Allows display of a step layout with a positive action button.
 */
public class RSCompletionLayout extends RelativeLayout implements StepLayout {
    public RSCompletionStep step;
    public StepCallbacks callbacks;

    public ImageView animatedIndicator;

    public RSCompletionLayout(Context context) {
        super(context);
    }

    public RSCompletionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RSCompletionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The step must be an RSCompletionStep. The passed result is not used, because the wrapper
        // in setCallbacks builds its own.
        this.step = (RSCompletionStep)step;
        initializeStep();
    }

    public void initializeStep() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_completion_step, this, true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(step.getText());
        title.setTextColor(step.getPrincipalTextColor());

        // The description block stays hidden unless the step has a non-empty description.
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            TextView desc = (TextView) findViewById(R.id.description);
            desc.setVisibility(View.VISIBLE);

            desc.setText(Html.fromHtml(step.getDescription()));
            desc.setTextColor(step.getSecondaryTextColor());

            // A tapped link is resolved to a resource path and opened as an in-app web document
            // titled with the step title.
            desc.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    String path = ResourcePathManager.getInstance().generateAbsolutePath(
                            0,
                            url);

                    Intent intent = ViewWebDocumentActivity.newIntentForContent(
                            getContext(),
                            step.getTitle(),
                            path);
                    getContext().startActivity(intent);
                }
            });


        }

        final SubmitBar neutralNegativeActionBar = findViewById(R.id.submit_bar);
        // Only the positive button is shown, labelled with the localized done string.
        neutralNegativeActionBar.getNegativeActionView().setVisibility(View.GONE);
        neutralNegativeActionBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(),
                R.string.rsb_done));
        neutralNegativeActionBar.setPositiveTitleColor(step.getColorSecondary());

        neutralNegativeActionBar.setPositiveAction(new OnClickListener() {
            @Override
            public void onClick(View popup) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
                // Clearing the actions after saving stops a second tap from saving the step again.
                neutralNegativeActionBar.clearActions();
            }
        });

        // The success flag picks which checkmark view is shown; its drawable must be Animatable
        // for the start call below.
        if (step.getIsSuccess()) {
            animatedIndicator = findViewById(R.id.checkmark_success);
        } else {
            animatedIndicator = findViewById(R.id.checkmark_failure);
        }
        ImageViewCompat.setImageTintList(findViewById(R.id.checkmark_background), ColorStateList.valueOf(step.getColorSecondary()));
        animatedIndicator.setVisibility(View.VISIBLE);
        ((Animatable) animatedIndicator.getDrawable()).start();
    }

    @Override
    public boolean isBackEventConsumed() {
        // Going back also saves the step, with ACTION_PREV, and returning false leaves the back
        // event to the framework.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        // The wrapper replaces any incoming result with a new StepResult whose value is the step's
        // success flag; for example, a failed completion reports false. Action bar requests are
        // dropped and cancel is forwarded.
        this.callbacks = new StepCallbacks() {
            @Override
            public void onSaveStep(int action, Step step, StepResult result) {
                result = new StepResult(step);
                result.setResult(((RSCompletionStep)step).getIsSuccess());
                // Here callbacks is the method parameter, not the field, so the call reaches the
                // framework's callbacks rather than calling this wrapper again.
                callbacks.onSaveStep(action, step, result);
            }

            @Override
            public void setActionbarVisible(boolean visible) {}
            @Override
            public void onCancelStep() { callbacks.onCancelStep(); }
        };
    }
}
