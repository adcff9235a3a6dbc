/*
 * Describes an integer scale question: bounds, step size, a default, texts for the two ends and a
 * vertical-layout flag, and names RSIntegerScaleBody as the view that shows it. getChoices builds
 * a new list each time it is called, with one string choice per value it reaches from the minimum,
 * so the setters must run before choices are built for the range to take effect.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.integer;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.step.QuestionStep;

public class RSIntegerScaleStep extends QuestionStep {

    /**
     * Starts at Integer.MIN_VALUE and stays there until setDefaultValue is called;
     * getDefaultValueString then yields that number as text.
     */
    public int defaultValue = Integer.MIN_VALUE;
    public int stepSize;
    public int minimumValue;
    public int maximumValue;
    public String minimumDescription;
    public String maximumDescription;
    public boolean verticalLayout;


    /**
     * With these defaults getChoices yields thirteen choices, "1" through "13".
     */
    public RSIntegerScaleStep(String identifier) {
        super(identifier);
        stepSize = 1;
        minimumValue = 1;
        maximumValue = 13;
    }

    public List<Choice<String>> getChoices() {
        List<Choice<String>> choices = new ArrayList<>();

        int value;
        // Counts up from the minimum and stops past the maximum, so a maximum off the step grid is
        // left out: minimum 0, maximum 12, step 5 gives "0", "5", "10". A minimum above the
        // maximum gives an empty list.
        for (value = minimumValue; value <= maximumValue; value += stepSize) {
            // Value and label are the same decimal text.
            Choice<String> choice = new Choice<>(String.valueOf(value), String.valueOf(value) );
            choices.add(choice);
        }
        return choices;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultValueString() {
        return String.valueOf(defaultValue);
    }

    public String getMaximumDescription() {
        return maximumDescription;
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public String getMinimumDescription() {
        return minimumDescription;
    }

    public int getMinimumValue() {
        return minimumValue;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSIntegerScaleBody.class;
    }

    public int getStepSize() {
        return stepSize;
    }

    public boolean isVerticalLayout() {
        return verticalLayout;
    }

    /**
     * Each Number setter keeps only intValue, so 2.7 is stored as 2.
     */
    public void setDefaultValue(Number value) {
        this.defaultValue = value.intValue();
    }

    public void setIsVerticalLayout(boolean verticalLayout) {
        this.verticalLayout = verticalLayout;
    }

    public void setMaximumDescription(String maximumDescription) {
        this.maximumDescription = maximumDescription;
    }

    public void setMaximumValue(Number maximumValue) {
        this.maximumValue = maximumValue.intValue();
    }

    public void setMinimumDescription(String minimumDescription) {
        this.minimumDescription = minimumDescription;
    }

    public void setMinimumValue(Number minimumValue) {
        this.minimumValue = minimumValue.intValue();
    }

    public void setStepSize(Number stepSize) {
        this.stepSize = stepSize.intValue();
    }
}
