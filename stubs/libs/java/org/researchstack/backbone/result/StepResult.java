// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.result;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.researchstack.backbone.step.Step;

/** A step's answer under the key "answer"; a form's children's results under their ids. */
public class StepResult<T> implements Serializable {
    private static final String ANSWER = "answer";

    private final String identifier;
    private final Map<String, T> results = new LinkedHashMap<>();
    private final Date startDate = new Date();
    private Date endDate;

    public StepResult(Step step) {
        identifier = step.getIdentifier();
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<String, T> getResults() {
        return results;
    }

    public T getResult() {
        return results.get(ANSWER);
    }

    /** Also marks the end date. */
    public void setResult(T result) {
        results.put(ANSWER, result);
        endDate = new Date();
    }

    public T getResultForIdentifier(String identifier) {
        return results.get(identifier);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
