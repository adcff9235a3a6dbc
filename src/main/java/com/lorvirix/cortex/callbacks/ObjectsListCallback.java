package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Completion of a list call: the records, whether the server holds more, or a fault.
 */
public interface ObjectsListCallback<T> {
    void call(List<T> records, boolean hasMore, Fault fault);
}
