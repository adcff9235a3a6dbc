/*
 * Question step that carries the HTML page and result type used by RSWebViewLayout, which
 * getStepLayoutClass selects to show it.
 */
package com.lorvirix.axon.model.researchstack.steps.webview;

import androidx.annotation.Nullable;

import org.researchstack.backbone.step.QuestionStep;

public class RSWebViewStep extends QuestionStep {

    public String htmlContent;
    /**
     * RSWebViewLayout checks this for "c_instruction", "c_text", "c_boolean" and "c_numeric", and
     * accepts any other value without validating it.
     */
    public String resultType;

    public RSWebViewStep(String identifier, String title) {
        super(identifier, title);
    }

    /**
     * When this is null, RSWebViewLayout shows a notice page, and "Next" only reports an error.
     */
    @Nullable
    public String getHtmlContent() {
        return htmlContent;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSWebViewLayout.class;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }
}
