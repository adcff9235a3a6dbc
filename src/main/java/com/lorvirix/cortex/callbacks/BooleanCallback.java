/*
 * Callback interface that reports only whether an operation succeeded.
 */
package com.lorvirix.cortex.callbacks;

public interface BooleanCallback {
    void call(boolean success);
}
