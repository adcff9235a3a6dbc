// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.callbacks;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** How a StepLayout talks to the task activity. */
public interface StepCallbacks {
    int ACTION_PREV = -1;
    int ACTION_NEXT = 1;

    /** Keeps a non-null result, then moves to the step after (ACTION_NEXT) or before (ACTION_PREV). */
    void onSaveStep(int action, Step step, StepResult result);

    void setActionbarVisible(boolean visible);

    void onCancelStep();
}
