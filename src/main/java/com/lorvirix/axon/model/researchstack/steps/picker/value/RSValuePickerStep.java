/*
 * Holds the choices for a value picker question and hands them out either as the whole list or as
 * separate lists of labels and values.
 */
package com.lorvirix.axon.model.researchstack.steps.picker.value;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.step.QuestionStep;

public class RSValuePickerStep extends QuestionStep
{
    public List<Choice<String>> choices;

    public RSValuePickerStep(String identifier, List<Choice<String>> data)
    {
        super(identifier);
        this.choices = data;
    }

    @Override
    public Class<?> getStepBodyClass()
    {
        return RSValuePickerBody.class;
    }

    public List<Choice<String>> getChoices() { return choices; }

    /**
     * Builds a new list of labels in choice order, so index i here matches index i in
     * getChoicesValues.
     */
    public ArrayList<String> getChoicesText()
    {
        ArrayList<String>  choicesText   = new ArrayList<>();

        for (Choice<?> item : choices)
            choicesText.add(item.getText());

        return choicesText;
    }

    /**
     * Converts each value with toString, in the same order as the labels.
     */
    public ArrayList<String> getChoicesValues()
    {
        ArrayList<String>  choicesValues   = new ArrayList<>();

        for (Choice<?> item : choices)
            choicesValues.add(item.getValue().toString());

        return choicesValues;
    }
}
