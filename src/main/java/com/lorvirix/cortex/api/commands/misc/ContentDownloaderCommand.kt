/*
 * Runs a two-step content refresh. It announces a download start, loads the bundle through the
 * bundle manager, and then fetches object definitions from the schema manager. The steps run
 * strictly in sequence inside nested callbacks. The caller's callback receives either the first
 * fault met or null once both steps succeed.
 */
package com.lorvirix.cortex.api.commands.misc

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.BundleLoaderCallback
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.bundle.Bundle
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.SchemaManager

class ContentDownloaderCommand(private val commandHelper: CommandHelper, private val bundleManager: BundleManager, private val schemaManager: SchemaManager) {

    fun execute(callback: FaultCallback) {
        // The start notification is posted before any loading, so it goes out even when a later
        // step fails.
        commandHelper.notificationCenter.postNotification("kContentDownloadedDidStartDownloads", null)
        bundleManager.bundleWithCallback(object : BundleLoaderCallback {
            override fun call(bundle: Bundle?, fault: Fault?) {
                // A bundle fault ends the chain here, and the schema step never runs.
                if (null != fault) {
                    callback.call(fault)
                } else {
                    schemaManager.getObjectDefinitions(object : ObjectFaultCallback<List<ObjectDefinition>> {
                        override fun call(objectDefinitions: List<ObjectDefinition>?, fault: Fault?) {
                            // The loaded bundle and definitions are not passed on; only success or
                            // a fault reaches the caller. The finish notification is posted only
                            // when both steps succeed, and it goes out before the callback fires.
                            if (null == fault) {
                                commandHelper.notificationCenter.postNotification("kContentDownloadedDidFinishDownloads", null)
                                callback.call(null)
                            } else {
                                callback.call(fault)
                            }
                        }
                    })
                }
            }
        })
    }
}
