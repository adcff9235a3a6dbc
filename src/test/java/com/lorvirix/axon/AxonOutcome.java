package com.lorvirix.axon;

import static org.junit.Assert.assertNull;

import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.testsupport.TestBackend;

import java.util.List;

/**
 * Records what an SDK callback was given; ok() and fault() wait for it.
 */
public final class AxonOutcome<T> implements ObjectOrFaultCallback<T>, ObjectsListOrFaultCallback<T>, SuccessOrFaultCallback {

    public volatile T value;
    public volatile List<T> list;
    public volatile Fault fault;
    private volatile boolean done;

    @Override
    public void onObject(T object) {
        value = object;
        done = true;
    }

    @Override
    public void onResult(List<T> objects, boolean hasMore) {
        list = objects;
        done = true;
    }

    @Override
    public void onSuccess() {
        done = true;
    }

    @Override
    public void onFault(Fault fault) {
        this.fault = fault;
        done = true;
    }

    @Override
    public void onFault(Fault fault, boolean hasMore) {
        onFault(fault);
    }

    /** Waits, checks that no fault came, and gives the value. */
    public T ok() {
        TestBackend.waitUntil(() -> done);
        assertNull(fault == null ? null : fault.getCode() + ": " + fault.getMessage(), fault);
        return value;
    }

    /** Waits and gives the fault (null when none came). */
    public Fault fault() {
        TestBackend.waitUntil(() -> done);
        return fault;
    }
}
