package com.lorvirix.axon.model.researchstack;

import android.content.Context;

import com.lorvirix.axon.model.step.Step;

import java.util.List;

import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;

/**
 * Builds the ResearchStack task of a consent task: its steps in order, the document sections and
 * the review among them. The task runs in ConsentViewTaskActivity, which writes the consent PDF.
 */
public class RSConsentConverter {

    public Task createRSConsentTaskFromMDConsentTask(Context context, com.lorvirix.axon.model.task.Task lorvirixConsentTask, List<Step> lorvirixSteps) {
        return new OrderedTask(lorvirixConsentTask.getId().stringRepresentation(),
                new ResearchStackConverter.ExposedRSStepConverter().convertLorvirixStepsToRSSteps(lorvirixSteps));
    }
}
