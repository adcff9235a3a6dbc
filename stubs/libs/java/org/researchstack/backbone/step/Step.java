// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.step;

import android.graphics.Color;

import java.io.Serializable;

import org.researchstack.backbone.ui.step.layout.SurveyStepLayout;

public class Step implements Serializable {
    private final String identifier;
    private String title;
    private String text;
    private String question;
    private boolean optional = true;

    // Set by the task activity from the colours given to ViewTaskActivity.themeIntent.
    private int primaryColor = Color.BLACK;
    private int colorSecondary = Color.BLACK;
    private int principalTextColor = Color.BLACK;
    private int secondaryTextColor = Color.DKGRAY;
    private int actionFailedColor = Color.RED;

    public Step(String identifier) {
        this.identifier = identifier;
    }

    public Step(String identifier, String title) {
        this(identifier);
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /** The StepLayout class the task activity builds for this step. */
    public Class getStepLayoutClass() {
        // Every step gets SurveyStepLayout here, even a plain Step; in ResearchStack, Step returns
        // whatever setStepLayoutClass set, and QuestionStep supplies SurveyStepLayout.
        return SurveyStepLayout.class;
    }

    public void setStepTheme(int primaryColor, int colorSecondary, int principalTextColor,
                             int secondaryTextColor, int actionFailedColor) {
        this.primaryColor = primaryColor;
        this.colorSecondary = colorSecondary;
        this.principalTextColor = principalTextColor;
        this.secondaryTextColor = secondaryTextColor;
        this.actionFailedColor = actionFailedColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getColorSecondary() {
        return colorSecondary;
    }

    public int getPrincipalTextColor() {
        return principalTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getActionFailedColor() {
        return actionFailedColor;
    }
}
