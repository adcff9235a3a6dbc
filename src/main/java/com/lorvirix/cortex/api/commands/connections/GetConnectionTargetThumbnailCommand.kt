/*
 * Chains two requests: it loads the connection with its target's account expanded, takes that
 * account's image content facet path, and downloads the image, reporting whether the bitmap came
 * from the server.
 */
package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Connection

/**
 * Downloads the image of the account the connection is for. Without such an image the callback gets a
 * null bitmap, DataSource.None and the fault, if any.
 */
class GetConnectionTargetThumbnailCommand(
    private val getConnectionCommand: GetConnectionCommand,
    private val downloadImageCommand: DownloadImageCommand
) {
    fun execute(connectionIdOrToken: String, callback: BitmapCallbackBlock) {
        // The dotted path target.account asks for the nested account to be expanded, so
        // expandedObjectReference can be cast to Account; otherwise the cast gives null and the
        // callback gets None.
        val parameters = APIParameterFactory.parametersWithExpandPaths(null, "target.account")
        getConnectionCommand.execute(connectionIdOrToken, parameters, ObjectFaultCallback<Connection> { connection, fault ->
            val account = connection?.target?.account?.expandedObjectReference as? Account
            val path = account?.image?.getFacet("content")?.path
            if (path == null) {
                callback.call(null, DataSource.None, fault)
            } else {
                // A null bitmap maps to None with the download's fault; a bitmap maps to Remote.
                downloadImageCommand.execute(path, null, ObjectFaultCallback { bitmap, downloadFault ->
                    callback.call(bitmap, if (bitmap != null) DataSource.Remote else DataSource.None, downloadFault)
                })
            }
        })
    }
}
