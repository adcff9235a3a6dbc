package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Sends a verification email to the current primary account.
 */
class ResendAccountVerificationCommand(private val commandHelper: CommandHelper) {

    /**
     * Sends a verification email to the current primary account.
     *
     * @param callback Call back invoked with success with no data, or failure with fault.
     */
    fun execute(callback: FaultCallback) {
        // An empty body is sent. The request carries no account identifier, only the session.
        commandHelper.api.resendAccountVerification(JsonObject(), object : retrofit.Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {
                // A 2xx response can still contain a fault, which is passed to the callback rather
                // than reported as success.
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }

}
