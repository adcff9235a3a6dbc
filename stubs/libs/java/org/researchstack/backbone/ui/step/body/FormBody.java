// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.SurveyStepLayout;

/**
 * A FormStep's children, one under the other in the compact view type. Their results go into
 * the form's one StepResult, keyed by child id; null children and null results are left out.
 */
public class FormBody implements StepBody, PermissionListener {
    private final StepResult<StepResult> result;
    private final List<StepBody> bodies = new ArrayList<>();

    public FormBody(Step step, StepResult result) {
        this.result = result != null ? result : new StepResult<>(step);
        for (QuestionStep child : ((FormStep) step).getFormSteps()) {
            if (child != null) {
                bodies.add(SurveyStepLayout.createBody(child, this.result.getResultForIdentifier(child.getIdentifier())));
            }
        }
    }

    /** The children get the form's parent, which holds the submit bar. */
    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (StepBody body : bodies) {
            layout.addView(body.getBodyView(VIEW_TYPE_COMPACT, inflater, parent));
        }
        return layout;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        for (StepBody body : bodies) {
            StepResult child = body.getStepResult(skipped);
            if (child != null) {
                result.getResults().put(child.getIdentifier(), child);
            }
        }
        return result;
    }

    /** The first invalid child answer, or VALID. */
    @Override
    public BodyAnswer getBodyAnswerState() {
        for (StepBody body : bodies) {
            BodyAnswer answer = body.getBodyAnswerState();
            if (!answer.isValid()) {
                return answer;
            }
        }
        return BodyAnswer.VALID;
    }

    @Override
    public void onPermissionGranted(PermissionResult permissionResult) {
        for (StepBody body : bodies) {
            if (body instanceof PermissionListener) {
                ((PermissionListener) body).onPermissionGranted(permissionResult);
            }
        }
    }
}
