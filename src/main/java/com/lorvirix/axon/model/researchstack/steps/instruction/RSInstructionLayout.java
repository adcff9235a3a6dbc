/*
 * Shows an instruction screen for an RSInstructionStep: a title, an HTML description with
 * clickable links, an optional image loaded from a file behind a tinted spinner, and a submit bar
 * with only a Next button. The host calls setCallbacks and initialize, which casts the step and
 * builds the views. Next and Back both report to the stored callbacks, so setCallbacks must be
 * called before either can happen. Next saves a result holding true, and Back saves with no
 * result.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;

import java.io.FileNotFoundException;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSInstructionLayout extends RelativeLayout implements StepLayout {

    public StepCallbacks callbacks;
    public RSInstructionStep step;

    public RSInstructionLayout(Context context) {
        super(context);
    }

    public RSInstructionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RSInstructionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The cast fails for any step that is not an RSInstructionStep; the result argument is not
        // read.
        this.step = (RSInstructionStep) step;
        initializeStep();
    }

    @Override
    public View getLayout() {
        return this;
    }

    public void initializeStep() {
        // Inflating with attachToRoot true adds the layout's children directly to this view, so
        // the findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.md_layout_instruction_step, this, true);

        TextView title = (TextView) findViewById(R.id.title);
        // A null or empty text hides the title instead of leaving a blank line; the description
        // below follows the same rule.
        if (step.getText() == null || step.getText().isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(step.getText());
            title.setTextColor(step.getPrincipalTextColor());
        }

        TextView desc = (TextView) findViewById(R.id.description);
        if (step.getDescription() == null || step.getDescription().isEmpty()) {
            desc.setVisibility(View.GONE);
        } else {
            desc.setVisibility(View.VISIBLE);
            desc.setText(Html.fromHtml(step.getDescription()));
            desc.setTextColor(step.getSecondaryTextColor());
            // Each tapped link URL is turned into an absolute path by ResourcePathManager and
            // opened in ViewWebDocumentActivity, titled with the step's title.
            desc.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    String path = ResourcePathManager.getInstance().generateAbsolutePath(0, url);
                    Intent intent =
                            ViewWebDocumentActivity.newIntentForContent(getContext(), step.getTitle(), path);
                    getContext().startActivity(intent);
                }
            });
        }

        ProgressBar loader = findViewById(R.id.md_loader);
        Drawable loaderDrawable = loader.getIndeterminateDrawable();
        // The spinner's drawable is tinted with the step's primary color so it matches the step's
        // theme.
        loaderDrawable.setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // The spinner is shown only when a facet exists and hidden again once its bitmap is
        // set or its file is found missing. A null bitmap leaves it spinning.
        if (step.getFacet() != null) {
            loader.setVisibility(View.VISIBLE);
            Facet facet = step.getFacet();
            Bitmap bitmap;

            try {
                // The facet names the image file, which is read from the general output directory;
                // this requires the shared Axon instance to be an MDAxonInternal.
                bitmap = AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(), facet.getFilename());

                if (bitmap != null) {
                    try {
                        ImageView imageView = (ImageView) findViewById(R.id.instruction_image);
                        imageView.setImageBitmap(bitmap);
                        loader.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                loader.setVisibility(View.GONE);
            }
        }

        SubmitBar submitBar = (SubmitBar) findViewById(R.id.submit_bar);

        // Only the positive Next action is offered; going back goes through isBackEventConsumed.
        submitBar.getNegativeActionView().setVisibility(View.GONE);

        submitBar.setPositiveTitle(
                LocaleUtils.getLocalizedString(getContext(), R.string.rsb_next)
        );

        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved result holds the boolean true and is reported to the callbacks with
                // ACTION_NEXT.
                StepResult stepResult = new StepResult<>(step);
                stepResult.setResult(true);

                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, stepResult);

                // The bar's actions are cleared after the save is reported.
                submitBar.clearActions();
            }
        });
    }

    @Override
    public boolean isBackEventConsumed() {
        // Back reports ACTION_PREV with a null result, and returning false tells the caller that
        // the event was not consumed here.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
