package com.lorvirix.cortex.model.contextobjects;

import com.lorvirix.cortex.model.PropertyType;

import java.util.List;

/**
 * One property of an object schema, as /schemas describes it:
 * {"name","type","array","dateOnly","properties":[..] (a Document's own properties)}.
 */
public class PropertyDefinition {

    private String name;
    private PropertyType type;
    private boolean array;
    private boolean dateOnly;
    private List<PropertyDefinition> properties;

    public String getName() {
        return name;
    }

    /**
     * A type this client does not know reads as BaseUnknown.
     */
    public PropertyType getType() {
        return type == null ? PropertyType.BaseUnknown : type;
    }

    public boolean isArray() {
        return array;
    }

    public boolean getDateOnly() {
        return dateOnly;
    }

    public List<PropertyDefinition> getProperties() {
        return properties;
    }

    static PropertyDefinition named(List<PropertyDefinition> properties, String name) {
        if (properties != null) {
            for (PropertyDefinition property : properties) {
                if (property.name.equals(name)) {
                    return property;
                }
            }
        }
        return null;
    }
}
