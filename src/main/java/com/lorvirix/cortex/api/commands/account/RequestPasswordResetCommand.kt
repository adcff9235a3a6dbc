package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Requests for a password reset to your account.
 */
class RequestPasswordResetCommand(private val commandHelper: CommandHelper) {

    /**
     * Requests for a password reset to your account.
     *
     * @param callback Call back invoked with success with no data, or failure with fault.
     */
    fun execute(email: String, callback: FaultCallback) {
        // The body holds only the email, sent as given with no local validation.
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", email)

        commandHelper.api.requestPasswordReset(jsonObject, object : retrofit.Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {
                // A successful HTTP response may still hold a fault in its body. That fault, or
                // success, reaches the callback here.
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }

}
