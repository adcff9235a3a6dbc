/*
 * Image capture step model. It reads the template image, the accessibility strings and the camera
 * choice from the instance, with the response type c_image_capture.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ImageCaptureStep extends Step {

    public ImageCaptureStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Nullable
    public Facet getTemplateFile() {
        // Without a c_template_image value, this returns null. Otherwise it returns the content
        // facet of that file.
        FilePropertyValue value = instance.fileValueWithPropertyName("c_template_image");
        return value == null ? null : value.getFacet("content");
    }

    public String getAccessibilityInstructions() {
        return instance.stringValueWithPropertyName("c_accessibility_instructions");
    }

    public String getAccessibilityHint() {
        return instance.stringValueWithPropertyName("c_accessibility_hint");
    }

    public boolean useFrontFacingCamera() {
        // Only an explicit true picks the front camera. A missing or false value gives false.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_use_front_camera"));
    }

    @Override
    public String getResponseType() {
        return "c_image_capture";
    }
}
