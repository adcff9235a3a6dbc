package com.lorvirix.cortex.api.commands.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Connection
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Get a connection request using the connection id or authorization token
 *
 *
 *
 * @param commandHelper the wrapper containing the config required to make the request
 */
class GetConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * @param connectionIdOrToken the connection id/auth token
     * *
     * @param parameters the query parameters
     * *
     * @param callback the callback
     */
    fun execute(connectionIdOrToken: String, parameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {

        // Null parameters give an empty query string. Otherwise "?" is added here, so
        // parametersAsQueryString must not start with one: "limit=5" becomes "?limit=5".
        val queryString = if (parameters != null)
            "?" + parameters.parametersAsQueryString
        else
            ""

        commandHelper.api.getConnection(connectionIdOrToken, queryString, object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {

                // The same body is parsed into a Connection and separately checked for a fault,
                // and both are passed to the callback.
                val connection = commandHelper.cortexParser.createObjectInstance(jsonObject) as Connection?
                val fault = commandHelper.getFaultFromResponse(jsonObject)
                callback.call(connection, fault)
            }
        })
    }
}
