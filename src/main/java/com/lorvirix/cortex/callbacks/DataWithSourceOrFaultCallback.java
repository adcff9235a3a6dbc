package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

/**
 * Completion of a load that says where the data came from (cache, remote or nowhere).
 */
public interface DataWithSourceOrFaultCallback<T> {
    void call(T data, DataSource source, Fault fault);
}
