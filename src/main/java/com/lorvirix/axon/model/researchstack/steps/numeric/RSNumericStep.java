/*
 * Carries the settings of a numeric question (answer format, optional bounds, decimal flag and
 * units), which RSNumericBody reads when it builds and checks its field.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

public class RSNumericStep extends QuestionStep
{
    public AnswerFormat    answerFormat;
    /**
     * The bounds stay null until setMinimum or setMaximum is called, and the body treats null as
     * no limit.
     */
    public Integer         minimumInt    = null;
    public Float           minimumFloat  = null;
    public Integer         maximumInt    = null;
    public Float           maximumFloat  = null;
    public boolean         isDecimal;
    public String          units;

    public RSNumericStep(String identifier, AnswerFormat answerFormat)
    {
        super(identifier);
        this.answerFormat = answerFormat;
    }

    @Override
    public AnswerFormat getAnswerFormat()
    {
        return answerFormat;
    }

    public Integer getMinimumInt()  { return minimumInt; }

    public Float getMinimumFloat() { return minimumFloat; }

    public Integer getMaximumInt()  { return maximumInt; }

    public Float getMaximumFloat()  { return maximumFloat; }

    /**
     * Stores the bound in both forms from one Number; a non-integer is truncated for the int copy,
     * so 2.7 gives 2 and 2.7f.
     */
    public void setMinimum(Number minimum)
    {
        this.minimumInt = minimum.intValue();
        this.minimumFloat = minimum.floatValue();
    }

    public void setMaximum(Number maximum)
    {
        this.maximumInt = maximum.intValue();
        this.maximumFloat = maximum.floatValue();
    }

    public boolean isDecimal() { return isDecimal; }

    public void setIsDecimal(boolean isDecimal) { this.isDecimal = isDecimal; }

    /**
     * Names RSNumericBody as the body to build for this step.
     */
    @Override
    public Class<?> getStepBodyClass()
    {
        return RSNumericBody.class;
    }

    public String getUnits() { return units; }

    public void setUnits(String units) { this.units = units; }
}
