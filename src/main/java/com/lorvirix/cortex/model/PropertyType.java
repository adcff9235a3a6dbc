package com.lorvirix.cortex.model;

/**
 * Property types of the object schemas; the constants are named as the schemas spell them.
 * BaseUnknown stands for a property the definition does not know.
 */
public enum PropertyType {
    UUID, Any, Boolean, Date, Document, File, Number, ObjectId, Reference, String, BaseUnknown
}
