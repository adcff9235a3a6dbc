package com.lorvirix.cortex.api.commands.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Create a new connection request
 *
 *
 *
 * @param commandHelper the wrapper containing the config required to make the request
 */
class CreateConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * @param context the context object's plural context name
     * *
     * @param objectId the context object's id
     * *
     * @param targets the connection targets
     * *
     * @param callback the callback
     */
    fun execute(context: String, objectId: ObjectId, targets: Targets, callback: FaultCallback) {

        // The plural context name is turned into the API's path form first; the raw name is never
        // put into the path.
        val path = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)

        // The id is sent as its string representation and the targets in their API format, not as
        // the model objects.
        commandHelper.api.createConnection(path, objectId.stringRepresentation(), targets.apiFormat(), object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {

                // Success still goes through the fault check, so the callback may receive a fault
                // from the response body.
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }
}
