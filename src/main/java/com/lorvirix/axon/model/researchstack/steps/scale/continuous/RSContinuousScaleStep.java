/*
 * Holds the settings of a slider question: integer bounds, fraction digits, end labels and images,
 * an optional default and a layout flag. getStepBodyClass names RSContinuousScaleBody, which reads
 * these values when it builds its seek bar.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.continuous;

import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;

import org.researchstack.backbone.step.QuestionStep;

public class RSContinuousScaleStep extends QuestionStep
{
    public int                minimumValue;
    public int                maximumValue;
    public int                fractionValue;
    public String             minimumDescription;
    public String             maximumDescription;
    public FilePropertyValue  minimumImage;
    public FilePropertyValue  maximumImage;
    /**
     * Integer.MIN_VALUE marks that no default is set; the body ignores this value and any default
     * outside the bounds.
     */
    public int                defaultValue = Integer.MIN_VALUE;
    public boolean            verticalLayout;

    /**
     * Starts with a range of 0 to 100 and whole-number steps until the setters change them.
     */
    public RSContinuousScaleStep(String identifier)
    {
        super(identifier);
        minimumValue = 0;
        maximumValue = 100;
        fractionValue = 0;
    }

    @Override
    public Class<?> getStepBodyClass()
    {
        return RSContinuousScaleBody.class;
    }

    public int getMinimumValue() {
        return minimumValue;
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public int getFractionDigitValue() {
        return fractionValue;
    }

    public String getMinimumDescription() {
        return minimumDescription;
    }

    public String getMaximumDescription() {
        return maximumDescription;
    }

    public FilePropertyValue getMinimumImage() {
        return minimumImage;
    }

    public FilePropertyValue getMaximumImage() {
        return maximumImage;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public boolean isVerticalLayout() {
        return verticalLayout;
    }

    /**
     * The setters take any Number and keep only its int part, so 99.9 becomes 99 and fractional
     * bounds cannot be stored.
     */
    public void setMinimumValue(Number minimumValue) { this.minimumValue = minimumValue.intValue(); }

    public void setMaximumValue(Number maximumValue) {
        this.maximumValue = maximumValue.intValue();
    }

    /**
     * The digit count sets the slider's step size in the body: 1 to 4 digits give 0.1 down to
     * 0.0001, and any other value gives a step of 1.
     */
    public void setFractionDigitValue(Number fractionValue) { this.fractionValue = fractionValue.intValue(); }

    public void setMinimumDescription(String minimumDescription) {
        this.minimumDescription = minimumDescription;
    }

    public void setMaximumDescription(String maximumDescription) {
        this.maximumDescription = maximumDescription;
    }

    public void setMinimumImage(FilePropertyValue minimumImage) { this.minimumImage = minimumImage; }

    public void setMaximumImage(FilePropertyValue maximumImage) {
        this.maximumImage = maximumImage;
    }

    /**
     * A default is truncated the same way, so a fractional default lands on a whole number.
     */
    public void setDefaultValue(Number defaultValue) {
        this.defaultValue = defaultValue.intValue();
    }

    public void setIsVerticalLayout(boolean verticalLayout) { this.verticalLayout = verticalLayout; }
}
