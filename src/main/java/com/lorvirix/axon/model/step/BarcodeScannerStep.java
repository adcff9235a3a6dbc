/*
 * Barcode-scanner step model. It exposes the accessibility instructions and hint as strings from
 * the instance's properties.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class BarcodeScannerStep extends Step {

    public BarcodeScannerStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getAccessibilityInstructions() {
        return instance.stringValueWithPropertyName("c_accessibility_instructions");
    }

    public String getAccessibilityHint() {
        return instance.stringValueWithPropertyName("c_accessibility_hint");
    }

    @Override
    public String getResponseType() {
        // The response type is the fixed string c_barcode, whatever the instance holds.
        return "c_barcode";
    }
}
