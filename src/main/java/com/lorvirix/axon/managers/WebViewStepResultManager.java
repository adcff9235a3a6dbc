package com.lorvirix.axon.managers;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that saves webView results for each step for later display.
 */
public class WebViewStepResultManager {

    /**
     * Holds one result per step identifier, so adding again under the same identifier replaces the
     * earlier result.
     */
    public Map<String, String> webViewStepResults;
    public static WebViewStepResultManager instance;

    /**
     * Gets an instance of the result manager.
     *
     * @return a instance of the WebViewStepResultManager
     */

    public static WebViewStepResultManager getInstance() {
        if (instance == null) {
            instance = new WebViewStepResultManager();
        }
        return instance;
    }

    /**
     * Instances made here are separate from the shared one that getInstance returns.
     */
    public WebViewStepResultManager() {
        webViewStepResults = new HashMap<>();
    }

    /**
     * Add a result for a step.
     *
     * @param identifier identifier for the step to match with the result.
     * @param collection the result which came from the web activity after completing it.
     */
    public void addStepResult(String identifier, String collection) {
        webViewStepResults.put(identifier, collection);
    }

    /**
     * Retrieves the result for a certain step.
     *
     * @param identifier identifier for the step whose result we want to retrieve.
     * @return the result for that certain step or empty string if none exists.
     */
    public String getResultForStep(String identifier) {
        // A key stored with a null value returns null here, not "".
        if (webViewStepResults.containsKey(identifier)) {
            return webViewStepResults.get(identifier);
        } else
            return "";
    }

    /**
     * Resets all results. Usually for when starting a new task and we need to make sure results from previous
     * tasks are not present.
     */
    public void resetStepResults() {
        // Results outlive a task until this is called, because the shared instance keeps them.
        webViewStepResults.clear();
    }

}
