/*
 * Holds the permission entries and an HTML description for a Google Fit permissions step, and
 * names RSGoogleFitPermissionsLayout as the view that renders it and builds the read and write
 * type lists.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions;

import com.lorvirix.axon.model.GoogleFit.MDPermission;

import java.util.ArrayList;

import org.researchstack.backbone.step.QuestionStep;

public class RSGoogleFitPermissionsStep extends QuestionStep {

    /**
     * Read each time the layout builds its type lists, so it must be set before the layout
     * initializes.
     */
    public ArrayList<MDPermission> permissions;
    public String stepDescription;

    public RSGoogleFitPermissionsStep(String identifier) {
        super(identifier);
    }

    public String getDescription() {
        return stepDescription;
    }
    public void setDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }
    public ArrayList<MDPermission> getPermissions() {
        return permissions;
    }
    public void setPermissions(ArrayList<MDPermission> permissions) {
        this.permissions = permissions;
    }
    @SuppressWarnings("rawtypes")
    @Override
    public Class getStepLayoutClass() {
        return RSGoogleFitPermissionsLayout.class;
    }
}
