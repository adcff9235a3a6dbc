package com.lorvirix.cortex.model.contextobjects;

import java.util.List;

/**
 * An object schema as /schemas describes it: {"name","label","pluralName","properties":[..],
 * "objectTypes":[{"name","properties":[..]}]}, objectTypes being the subclasses selected by an
 * instance's "type".
 */
public class BaseDefinition {

    protected String name;
    protected String label;
    protected String pluralName;
    protected List<PropertyDefinition> properties;
    protected List<BaseDefinition> objectTypes;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String pluralNameForAPICalls() {
        return pluralName;
    }

    /**
     * Looks in the object's own properties, then in those of the subclass named, if any.
     */
    public PropertyDefinition propertyWithName(String name, String subclass) {
        PropertyDefinition property = PropertyDefinition.named(properties, name);
        if (property == null && subclass != null && objectTypes != null) {
            for (BaseDefinition type : objectTypes) {
                if (subclass.equals(type.name)) {
                    property = PropertyDefinition.named(type.properties, name);
                }
            }
        }
        return property;
    }
}
