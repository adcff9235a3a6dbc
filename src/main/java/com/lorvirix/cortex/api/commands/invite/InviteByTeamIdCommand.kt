package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Invites an existing team to connect to a provided object
 *
 * When roles are given, their ids are sent as connection data under "roles".
 */
class InviteByTeamIdCommand(val commandHelper: CommandHelper) {

    fun execute(teamId: ObjectId, context: String, objectId: ObjectId, accessLevel: ACLLevel, roles: List<AccountRole>?, autoAccept: Boolean?, callback: FaultCallback) {

        var data: JsonObject? = null
        // A null list sends no connection data, but an empty list still sends "roles": [].
        if(roles != null) {
            val rolesArray = JsonArray()
            for(role in roles) {
                // Only role ids are sent, each as a JSON string.
                rolesArray.add(commandHelper.gson.toJsonTree(role.id.stringRepresentation()))
            }

            data = JsonObject()
            data.add("roles", rolesArray)
        }

        // Here "team" takes the slot that the account invite fills with "account", paired with
        // the team id.
        val targets: JsonObject = Targets.createTargets(ConnectTarget
                .createTarget("team", teamId, accessLevel, data, autoAccept))
                .apiFormat()

        // The request path is the context, and context is not transformed here.
        commandHelper.api.createConnection(context, objectId.stringRepresentation(), targets, object : Callback<JsonObject> {
            override fun success(arg: JsonObject, response: Response) {
                commandHelper.handleSuccessWithFault(arg, callback)
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }
}
