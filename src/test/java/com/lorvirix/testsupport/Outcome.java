/*
 * Collects what one asynchronous API client call delivers: each callback form stores its payload,
 * then finish records the fault and marks the outcome done. A test hands the instance to the
 * client as its callback, then calls await, ok or faultCode, which run the main looper through
 * TestBackend.waitUntil until done is set, failing after 10 s. Nothing resets done, so an instance
 * serves one call.
 */
package com.lorvirix.testsupport;

import static org.junit.Assert.assertNull;

import com.lorvirix.cortex.callbacks.FaultCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.callbacks.SuccessOrFaultCallback;
import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Records what an API client callback was given; await() waits for it.
 */
public final class Outcome<T> implements ObjectFaultCallback<T>, ObjectsListCallback<T>, FaultCallback, SuccessOrFaultCallback {

    public volatile T value;
    public volatile List<T> list;
    public volatile boolean hasMore;
    public volatile Fault fault;
    private volatile boolean done;

    @Override
    public void call(T value, Fault fault) {
        this.value = value;
        finish(fault);
    }

    @Override
    public void call(List<T> list, boolean hasMore, Fault fault) {
        this.list = list;
        this.hasMore = hasMore;
        finish(fault);
    }

    @Override
    public void call(Fault fault) {
        finish(fault);
    }

    @Override
    public void onSuccess() {
        finish(null);
    }

    @Override
    public void onFault(Fault fault) {
        finish(fault);
    }

    private void finish(Fault fault) {
        // The fault is written before the volatile done, so a thread that reads done as true also
        // sees this fault and the payload stored before finish.
        this.fault = fault;
        done = true;
    }

    public Outcome<T> await() {
        TestBackend.waitUntil(() -> done);
        return this;
    }

    /** Waits, checks that no fault came, and gives the value. */
    public T ok() {
        await();
        assertNull(fault == null ? null : fault.getCode() + ": " + fault.getMessage(), fault);
        return value;
    }

    /** Waits and gives the fault's code (null when none came). */
    public String faultCode() {
        await();
        return fault == null ? null : fault.getCode();
    }
}
