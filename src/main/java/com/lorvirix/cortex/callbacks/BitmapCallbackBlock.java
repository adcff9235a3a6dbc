/*
 * Callback interface that delivers a loaded Bitmap along with its DataSource, or a Fault.
 */
package com.lorvirix.cortex.callbacks;

import android.graphics.Bitmap;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

public interface BitmapCallbackBlock {
    void call(Bitmap bitmap, DataSource source, Fault fault);
}
