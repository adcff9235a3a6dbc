/*
 * Sends a connection request that invites someone by email to an object. It follows the same path
 * as the account invite: transform the context, build the target, call createConnection and pass
 * the result to the CommandHelper.
 */
package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Invites an account identified by email to connect to an object
 */
class InviteByEmailCommand(val commandHelper: CommandHelper) {

    fun execute(email: String, inviteeFirstName: String?, inviteeLastName: String?, context: String,
                objectId: ObjectId, accessLevel: ACLLevel, callback: FaultCallback) {

        // Only the path segment is transformed, while the object id is sent in its string form.
        val connectionContext = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)

        // This createTarget overload takes the email and the raw names directly, with no type
        // literal, data object or autoAccept flag, so any name handling is left to ConnectTarget.
        val targets: JsonObject = Targets.createTargets(ConnectTarget
                .createTarget(email, inviteeFirstName, inviteeLastName, accessLevel))
                .apiFormat()

        commandHelper.api.createConnection(connectionContext, objectId.stringRepresentation(), targets, object : Callback<JsonObject> {
            override fun success(arg: JsonObject, response: Response) {
                commandHelper.handleSuccessWithFault(arg, callback)
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }
}
