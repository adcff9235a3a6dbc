/*
 * Asks the API to delete one connection by its id and passes the outcome to a FaultCallback
 * through the CommandHelper, so success and failure are reported the same way as in the other
 * commands.
 */
package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.google.gson.JsonObject
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Command to remove a connection
 */
class RemoveConnectionCommand(val commandHelper: CommandHelper) {

    fun execute(connectionId: ObjectId, callback: FaultCallback) {
        commandHelper.api.deleteConnection(connectionId.stringRepresentation(), object : Callback<JsonObject> {
            override fun success(arg: JsonObject?, response: Response) {
                // The response body is declared nullable here, and a missing body becomes an empty
                // JsonObject so the helper always receives an object.
                commandHelper.handleSuccessWithFault(arg ?: JsonObject(), callback)
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }
}
