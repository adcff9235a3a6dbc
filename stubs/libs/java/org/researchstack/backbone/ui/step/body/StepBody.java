// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import org.researchstack.backbone.result.StepResult;

/** A question's view and answer. Implementations have a (Step, StepResult) constructor. */
public interface StepBody {
    int VIEW_TYPE_DEFAULT = 0;
    int VIEW_TYPE_COMPACT = 1;

    /** Whether the shown answer is empty, as the bodies post it. */
    MutableLiveData<Boolean> isStepEmpty = new MutableLiveData<>();

    /** viewType 1 is a body inside a form. */
    View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent);

    StepResult getStepResult(boolean skipped);

    BodyAnswer getBodyAnswerState();
}
