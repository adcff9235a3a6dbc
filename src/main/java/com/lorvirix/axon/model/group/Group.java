/*
 * Wraps a Cortex group instance; beyond the inherited id and property lookups, its one accessor
 * reads the study reference stored in the c_study property.
 */
package com.lorvirix.axon.model.group;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

/**
 * A study group; c_group_tasks holds its task assignments.
 */
public class Group extends AxonObject {

    public Group(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Reference getStudy() {
        return instance.referenceValueWithPropertyName("c_study");
    }
}
