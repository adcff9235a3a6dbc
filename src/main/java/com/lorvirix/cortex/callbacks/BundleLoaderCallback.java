/*
 * Callback interface delivering a loaded Bundle, or the Fault that stopped it.
 */
package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.bundle.Bundle;

public interface BundleLoaderCallback {
    void call(Bundle bundle, Fault fault);
}
