package com.lorvirix.cortex.api.commands.org

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Command class for a function that will Update the `Org` object for the current `Orgs`
 * @param orgId ID of the org to update
 * @param body An `Body` instance, that will contain the post parameters.
 * @param callback A callback function that will be called on command completion.
 */
class UpdateOrgCommand(private val commandHelper: CommandHelper, private val updateObjectCommand: UpdateObjectCommand) {

    fun execute(orgId: ObjectId, body: Body, callback: ObjectFaultCallback<Org>) {
        val orgFaultCallback = object: ObjectFaultCallback<ObjectInstance?> {
            override fun call(objectInstance: ObjectInstance?, fault: Fault?) {
                // This is a safe cast. A non-Org instance becomes null instead of throwing.
                val org = objectInstance as? Org
                if (org != null) {
                    // The cached currentOrg changes only when the updated org is the session's own
                    // org.
                    if (commandHelper.sessionInfo.orgId == org.id) {
                        commandHelper.sessionInfo.currentOrg = org
                    }
                }
                // The callback runs exactly once, with the org and the fault together, and either
                // may be null.
                callback.call(org, fault)
            }
        }
        updateObjectCommand.execute("orgs", orgId, body, orgFaultCallback)
    }

}
