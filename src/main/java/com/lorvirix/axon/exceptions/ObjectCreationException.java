/*
 * Checked exception built only around a wrapped cause Throwable.
 */
package com.lorvirix.axon.exceptions;

public class ObjectCreationException extends Exception {
    public ObjectCreationException(Throwable cause) {
        super(cause);
    }
}
