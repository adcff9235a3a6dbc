package com.lorvirix.axon.model.researchstack.steps.location;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Question step drawn by RSLocationBody that holds two map settings: whether to start from the
 * device's last known location when there is no saved answer, and the zoom used whenever the
 * camera moves to a point.
 */
public class RSLocationStep extends QuestionStep {

    /**
     * False by default, so the body shows no position until it has a saved answer, a tap or a
     * search.
     */
    public boolean useCurrentLocation;
    /**
     * Used for both animated and instant camera moves; it is 10 unless the field is changed.
     */
    public int defaultZoomLevel = 10;

    public RSLocationStep(String identifier) {
        super(identifier);
    }

    public int getDefaultZoomLevel() {
        return defaultZoomLevel;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSLocationBody.class;
    }

    public void setUseCurrentLocation(final boolean useCurrentLocation) {
        this.useCurrentLocation = useCurrentLocation;
    }

    public boolean useCurrentLocation() {
        return this.useCurrentLocation;
    }
}
