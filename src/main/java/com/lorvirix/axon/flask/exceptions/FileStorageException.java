package com.lorvirix.axon.flask.exceptions;

/**
 * Thrown when a file of the app can't be written to or deleted from the device.
 */
public class FileStorageException extends Exception {

    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStorageException(String message) {
        super(message);
    }
}
