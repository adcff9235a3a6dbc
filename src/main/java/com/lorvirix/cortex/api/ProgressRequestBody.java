/*
 * Streams an in-memory byte array as an OkHttp request body and reports upload progress while it
 * is written. writeTo copies the data to the sink in chunks of at most SEGMENT_SIZE bytes. It
 * flushes after each chunk and then calls the listener with the bytes sent so far, the total, and
 * whether the total has been reached.
 */
package com.lorvirix.cortex.api;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    /**
     * The largest chunk requested per read, which sets the progress step size.
     */
    public static final int SEGMENT_SIZE = 2048;

    public final byte[] data;
    public final ProgressListener progressListener;
    public final MediaType mediaType;

    public ProgressRequestBody(byte[] data, MediaType mediaType, ProgressListener progressListener) {
        this.data = data;
        this.mediaType = mediaType;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // The full length is known up front, so OkHttp can send a fixed Content-Length instead of
        // chunked encoding.
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long fileLength = data.length;
        Source source = null;

        try {
            source = Okio.source(new ByteArrayInputStream(data));
            long total = 0;
            long read;
            // Copy in segments, reporting progress after each flush
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();

                long finalTotal = total;
                // The listener is called without a null check, so one must be supplied.
                progressListener.update(finalTotal, fileLength, total == fileLength);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The stack trace is printed, and the exception is rethrown so OkHttp still fails the
            // request.
            throw ex;
        } finally {
            Util.closeQuietly(source);
        }
    }
}
