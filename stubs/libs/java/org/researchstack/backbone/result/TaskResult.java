// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The StepResults of a task run, keyed by step id. */
public class TaskResult implements Serializable {
    private final Map<String, StepResult> results = new LinkedHashMap<>();

    public Map<String, StepResult> getResults() {
        return results;
    }

    public StepResult getStepResult(String identifier) {
        return results.get(identifier);
    }
}
