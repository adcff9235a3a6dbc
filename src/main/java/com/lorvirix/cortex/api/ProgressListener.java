package com.lorvirix.cortex.api;

/**
 * Told as a request body is written: bytes so far, the total, whether it is done.
 */
public interface ProgressListener {
    float update(long bytesWritten, long totalLength, boolean done);
}
