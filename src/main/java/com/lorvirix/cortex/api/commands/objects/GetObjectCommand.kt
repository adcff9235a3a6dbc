/*
 * Fetches one object by id through the Retrofit api interface, appending optional parameters as a
 * query string. It returns the parsed ObjectInstance together with any fault found in the reply.
 * Retrofit errors go to handleFailure, and a null body yields a fault taken from the raw Response.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class GetObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(
        pluralContext: String,
        objectId: ObjectId,
        parameters: APIParameters?,
        callback: ObjectFaultCallback<ObjectInstance?>
    ) {

        val objectCallback = object : Callback<JsonObject> {


            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(responseObject: JsonObject?, response: Response) {
                if (responseObject != null) {

                    val objectInstance = commandHelper.cortexParser.createObjectInstance(
                        responseObject
                    )

                    // The fault comes from the same JSON as the instance, so the callback may
                    // receive both at once.
                    val objectInstanceFault = commandHelper.getFaultFromResponse(responseObject)
                    callback.call(objectInstance, objectInstanceFault)
                } else {
                    // Without a JSON body there is nothing to parse, so only a fault derived from
                    // the raw HTTP response is delivered.
                    callback.call(null, commandHelper.getFaultFromResponse(response))
                }
            }
        }

        // With parameters, their query string q is sent as "?q". Without parameters, an empty
        // string is sent, which leaves the request without a query.
        val parametersQueryString = if (parameters != null) {
            "?" + parameters.parametersAsQueryString
        } else {
            ""
        }


        // The transformed path, the id and the query string are passed to the api call as separate
        // values.
        commandHelper.api.getObject(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext),
            objectId.stringRepresentation(), parametersQueryString,
            objectCallback
        )
    }

}
