/*
 * Renders a form section heading by inflating a layout and putting the step's text in its title
 * view. It always reports a valid answer and returns no step result, so a section adds no data and
 * does not block progress.
 */
package com.lorvirix.axon.model.researchstack.steps.form.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirix.axon.R;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSFormSectionBody implements StepBody {
    public static final String TAG = "MDFormSectionBody";
    public RSFormSectionStep step;

    /**
     * The cast requires an RSFormSectionStep; the result argument is not read.
     */
    public RSFormSectionBody(Step step, StepResult result) {
        this.step = (RSFormSectionStep) step;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.md_body_form_section, parent, false);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(step.getText());

        return rootView;
    }

    @Override
    public StepResult getStepResult(boolean clearResult) {
        return null;
    }
}
