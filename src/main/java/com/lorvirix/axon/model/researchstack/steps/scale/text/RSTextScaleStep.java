/*
 * Holds a text-scale question's choices, an optional default position and a layout flag that picks
 * the vertical or horizontal body to show it. The choices list is kept as given, not copied.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text;

import com.lorvirix.axon.model.MDChoice;

import java.util.List;

import org.researchstack.backbone.step.QuestionStep;

public class RSTextScaleStep extends QuestionStep {

    /**
     * -1 means no default; both bodies ignore any index outside 0 to choices.size() - 1.
     */
    public int defaultIndex = -1;

    public List<MDChoice<String>> choices;

    public boolean verticalLayout;

    public RSTextScaleStep(String identifier, List<MDChoice<String>> choices) {
        super(identifier);
        this.choices = choices;
    }

    public List<MDChoice<String>> getChoices() {
        return choices;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    @Override
    public Class<?> getStepBodyClass() {
        if (verticalLayout){
            return RSTextScaleVerticalBody.class;
        } else {
            return RSTextScaleBody.class;
        }
    }

    public boolean isVerticalLayout() {
        return verticalLayout;
    }

    public void setDefaultIndex(Number value) {
        this.defaultIndex = value.intValue();
    }

    public void setIsVerticalLayout(boolean verticalLayout) {
        this.verticalLayout = verticalLayout;
    }

}
