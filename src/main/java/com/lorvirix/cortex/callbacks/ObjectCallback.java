/*
 * Generic single-method callback that hands over one result object of type T.
 */
package com.lorvirix.cortex.callbacks;

public interface ObjectCallback<T> {
    void call(T object);
}
