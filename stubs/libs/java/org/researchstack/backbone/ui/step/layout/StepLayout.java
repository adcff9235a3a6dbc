// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.step.layout;

import android.view.View;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;

/** A step's screen. Implementations have a (Context) constructor. */
public interface StepLayout {
    /** result is the step's earlier result, or null. */
    void initialize(Step step, StepResult result);

    View getLayout();

    /** Called on Back; false lets the activity go on as usual. */
    boolean isBackEventConsumed();

    void setCallbacks(StepCallbacks callbacks);
}
