// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

/**
 * A QuestionStep's title, text and StepBody, above a submit bar: Next checks the answer and
 * saves it, Skip (optional steps only) saves a skipped result.
 */
public class SurveyStepLayout extends ScrollView implements StepLayout, PermissionListener {
    private QuestionStep step;
    private StepBody body;
    private StepCallbacks callbacks;

    public SurveyStepLayout(Context context) {
        super(context);
        setFillViewport(true);
    }

    /** Builds the step's body through its (Step, StepResult) constructor. */
    public static StepBody createBody(QuestionStep step, StepResult result) {
        try {
            return (StepBody) step.getStepBodyClass().getConstructor(Step.class, StepResult.class)
                    .newInstance(step, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build the body of step " + step.getIdentifier(), e);
        }
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // A step that is not a QuestionStep fails here with a ClassCastException; ResearchStack
        // checks the type first and throws its own RuntimeException.
        this.step = (QuestionStep) step;
        body = createBody(this.step, result);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.rsb_step_layout_survey, this, true);
        showText(R.id.rsb_survey_title, step.getTitle(), step.getPrincipalTextColor());
        showText(R.id.rsb_survey_text, step.getText(), step.getSecondaryTextColor());
        // The body goes under the title and text; its parent holds the submit bar (bodies look it up).
        ViewGroup content = findViewById(R.id.rsb_survey_content_container);
        content.addView(body.getBodyView(StepBody.VIEW_TYPE_DEFAULT, inflater, content), 2);

        SubmitBar submitBar = findViewById(R.id.rsb_submit_bar);
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_next));
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(v -> onNext());
        submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_step_skip));
        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setNegativeAction(v ->
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, this.step, body.getStepResult(true)));
        submitBar.getNegativeActionView().setVisibility(step.isOptional() ? VISIBLE : GONE);
    }

    private void showText(int id, String text, int color) {
        TextView view = findViewById(id);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            view.setTextColor(color);
        }
    }

    private void onNext() {
        BodyAnswer answer = body.getBodyAnswerState();
        // A null answer state throws here, whereas ResearchStack treats a null BodyAnswer like an
        // invalid one and shows the toast.
        if (answer.isValid()) {
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, body.getStepResult(false));
        } else {
            Toast.makeText(getContext(), answer.getString(getContext()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View getLayout() {
        return this;
    }

    /** Keeps the answer as it stands and goes back. */
    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, body.getStepResult(false));
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPermissionGranted(PermissionResult permissionResult) {
        if (body instanceof PermissionListener) {
            ((PermissionListener) body).onPermissionGranted(permissionResult);
        }
    }
}
