/*
 * Resets a password by sending the token and the new password as one JSON object. Transport errors
 * go to `handleFailure`. A received body is passed to `handleSuccessWithFault`, which reports
 * success or the server's fault to the `FaultCallback`.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Resets password for a user.
 */
class ResetPasswordCommand(private val commandHelper: CommandHelper) {

    fun execute(token: String, password: String, callback: FaultCallback) {
        val jsonInput = JsonObject()
        jsonInput.addProperty("token", token)
        jsonInput.addProperty("password", password)

        commandHelper.api.resetPassword(jsonInput, object : Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            // Reached on any delivered response, even one whose body holds a fault.
            override fun success(jsonObject: JsonObject, response: Response) {
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }

}
