/*
 * Holds a File property's FilePropertyValue and returns it typed by casting the object the base
 * class keeps.
 */
package com.lorvirix.cortex.model.contextobjects;

public class FilePropertyInstance extends PropertyInstance {

    public FilePropertyInstance(FilePropertyValue value) {
        super(value);
    }

    @Override
    public FilePropertyValue getValue() {
        return (FilePropertyValue) value;
    }
}
