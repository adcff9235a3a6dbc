/*
 * Checked exception that carries only a message and no cause.
 */
package com.lorvirix.axon.exceptions;

public class InstanceObjectTypeNotFoundException extends Exception {
    public InstanceObjectTypeNotFoundException(String message) {
        super(message);
    }
}
