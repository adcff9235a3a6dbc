/*
 * Sends a partial update for an account. Each optional argument that is null is left out of the
 * JSON, and the JSON is wrapped in a `Body` through `FastBodyProperty` and sent by
 * `UpdateObjectCommand` for "accounts". On response the result is cast to `Account`, any thumbnail
 * upload is started, and the session's current user is replaced when it equals the updated
 * account. The account and fault are then forwarded to the caller unchanged.
 */
package com.lorvirix.cortex.api.commands.account

import android.graphics.Bitmap

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Updates the given account, and uploads image if there is one.
 */
class UpdateAccountCommand(
    private val commandHelper: CommandHelper,
    private val updateObjectCommand: UpdateObjectCommand,
    private val uploadImageCommand: UploadImageCommand
) {

    /**
     * Updates the given account, and uploads image if there is one.
     *
     * @param userId            NotNull: The id of the account to update.
     * @param accountInfo       null or the account information.
     * @param favorite          null or Favorite.
     * @param preferences       null or Preferences.
     * @param thumbnailImage    null or Image.
     * @param callback          Call back to be invoked once the update operation has completed.
     */
    fun execute(
        userId: ObjectId,
        accountInfo: AccountInfo?,
        favorite: Boolean?,
        preferences: JsonObject?,
        thumbnailImage: Bitmap?,
        customPropValues: JsonObject?,
        callback: ObjectFaultCallback<Account>
    ) {
        // Declared as `var` because each merge may return a new object that replaces it.
        var jsonObject = JsonObject()

        if (null != accountInfo) {
            val payloadJsonObj =
                commandHelper.cortexUtils.mergeJsonObjects(jsonObject, accountInfo.apiFormat())
            if (null != payloadJsonObj)
                jsonObject = payloadJsonObj
        }

        // A null favorite leaves the key out of the body entirely.
        if (favorite != null) {
            jsonObject.addProperty("favorite", favorite)
        }

        // Preferences are merged at the top level of the body, not nested under their own key.
        preferences?.let {
            val payloadJsonObj = commandHelper.cortexUtils.mergeJsonObjects(jsonObject, it)
            if (null != payloadJsonObj)
                jsonObject = payloadJsonObj
        }

        // Only a placeholder naming "image.jpg" is sent here; the bitmap is uploaded after the
        // update responds.
        if (null != thumbnailImage) {
            val image = JsonObject()
            image.addProperty("content", "image.jpg")
            jsonObject.add("image", image)
        }

        // Custom properties are merged last; if a merge returns null, the body built so far is
        // kept.
        customPropValues?.let {
            val payloadJsonObj = commandHelper.cortexUtils.mergeJsonObjects(jsonObject, it)
            if (null != payloadJsonObj)
                jsonObject = payloadJsonObj
        }

        val body = Body()
        // The whole JSON object travels as a single property of the `Body`.
        body.addProperty(FastBodyProperty(jsonObject))
        updateObjectCommand.execute("accounts",
            userId,
            body,
            object : ObjectFaultCallback<ObjectInstance?> {
                override fun call(update: ObjectInstance?, fault: Fault?) {
                    // A null update gives a null account, which skips the upload and the session
                    // refresh but is still passed to the caller.
                    val updatedAccount = update as Account?
                    updatedAccount?.let { account ->
                        if (null != thumbnailImage) {
                            // The "content" upload is asserted non-null on the account's image
                            // property.
                            val property = account.image
                            property.getUploadForFacet("content")!!
                                .let { imageUpload ->
                                    val facet = property.getFacet(imageUpload.name)
                                    // The upload is started with a null callback, so its result is
                                    // not reported and does not delay the caller's callback.
                                    uploadImageCommand.execute(
                                        thumbnailImage,
                                        imageUpload,
                                        facet,
                                        null
                                    )
                                }
                        }
                    }

                    updatedAccount?.let {
                        // The session user is replaced only when the updated account equals it by
                        // `Account`'s equals, so updating another account leaves the session
                        // untouched.
                        if (it == (commandHelper.sessionInfo.currentUser)) {
                            commandHelper.sessionInfo.currentUser = it
                        }
                    }

                    // The update and fault are forwarded exactly as received, after any upload has
                    // been started.
                    callback.call(updatedAccount, fault)
                }
            })
    }
}
