package com.lorvirix.cortex.api.commands.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Reject a connection request
 *
 *
 *
 * @param commandHelper the wrapper containing the config required to make the request
 */
class RejectConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * @param token the connection token/authorization
     * *
     * @param callback the callback
     */
    fun execute(token: String, callback: FaultCallback) {
        // Unlike accept, this call sends no request body; the token is its only input.
        commandHelper.api.rejectConnection(token, object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject?, response: Response) {

                // A successful response is still checked for a fault in its body before the
                // callback is called.
                commandHelper.handleSuccessWithFault(jsonObject ?: JsonObject(), callback)
            }
        })
    }
}
