package com.lorvirix.cortex.api.commands.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Accept a connection request
 *
 *
 *
 * @param commandHelper the wrapper containing the config required to make the request
 */
class AcceptConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * @param token the connection token/authorization for the accept action

     * @param callback the callback
     */
    fun execute(token: String, callback: FaultCallback) {

        // An empty JSON object is sent as the body, so the token is the only input to the accept
        // call.
        val body = JsonObject()

        commandHelper.api.acceptConnection(token, body, object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {

                // A successful HTTP response is still checked for a fault in its body before the
                // callback is called.
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }
}
