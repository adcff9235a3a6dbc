/*
 * Image choice step model. It parses c_image_choices into MDChoice items and collects their image
 * facets.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

public class ImageChoiceStep extends Step {

    public ImageChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public List<MDChoice<String>> getImageChoices() {
        // Parsed again from the instance on every call.
        return MDChoice.listFrom(instance.valueForPropertyWithName("c_image_choices"));
    }

    /**
     * The images of the choices that have one.
     */
    public List<Facet> getFiles() {
        // Choices without a facet are skipped, so the list can be shorter than the choices and its
        // indexes need not match theirs. For example, three choices where the second has no image
        // give two facets.
        List<Facet> files = new ArrayList<>();
        for (MDChoice<String> choice : getImageChoices()) {
            if (choice.getFacet() != null) {
                files.add(choice.getFacet());
            }
        }
        return files;
    }

    @Override
    public String getResponseType() {
        return "c_image_choice";
    }
}
