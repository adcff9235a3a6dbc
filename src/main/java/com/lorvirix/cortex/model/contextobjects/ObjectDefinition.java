package com.lorvirix.cortex.model.contextobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema of a context object. As with instances, "c_" properties are custom and the rest are
 * base properties.
 */
public class ObjectDefinition extends BaseDefinition {

    public List<PropertyDefinition> getBaseProperties() {
        return select(false);
    }

    public List<PropertyDefinition> getCustomProperties() {
        return select(true);
    }

    private List<PropertyDefinition> select(boolean custom) {
        List<PropertyDefinition> result = new ArrayList<>();
        if (properties != null) {
            for (PropertyDefinition property : properties) {
                if (property.getName().startsWith("c_") == custom) {
                    result.add(property);
                }
            }
        }
        return result;
    }
}
