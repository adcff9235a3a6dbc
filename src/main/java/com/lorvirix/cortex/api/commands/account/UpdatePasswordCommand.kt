/*
 * Builds a JSON body holding the current and new passwords, sends it through the shared API
 * client, and reports the asynchronous result to one fault callback, with CommandHelper handling
 * both outcomes.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Update password with current and new password
 *
 * @param commandHelper the wrapper used to make the request
 */
class UpdatePasswordCommand(private val commandHelper: CommandHelper) {

    fun execute(currentPassword: String, newPassword: String, callback: FaultCallback) {

        // The keys "current" and "password" are the body's field names, so renaming them changes
        // the request sent.
        val params = JsonObject().apply {
            addProperty("current", currentPassword)
            addProperty("password", newPassword)
        }

        commandHelper.api.updatePassword(params, object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            // Even on HTTP success, the JSON goes through handleSuccessWithFault, which reports to
            // the same callback as the failure path.
            override fun success(jsonObject: JsonObject, response: Response) {

                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }
}
