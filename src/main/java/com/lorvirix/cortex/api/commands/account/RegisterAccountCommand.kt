/*
 * Registers an account by building a JSON body and posting it through
 * `commandHelper.api.registerAccount`; the body holds the account info, a device location, an
 * optional invitation token, an image placeholder and custom properties. On success the session's
 * org is fetched first, and only then is the returned account JSON parsed into the session's
 * current user. Accounts that need no activation also get a fingerprint/key check and a login
 * notification. If a thumbnail was given, it is uploaded to the new account's image. The caller's
 * callback gets either the session's current user or the first fault met.
 */
package com.lorvirix.cortex.api.commands.account

import android.graphics.Bitmap
import android.os.Build

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Registers a new account.
 */
class RegisterAccountCommand(
    private val commandHelper: CommandHelper,
    private val getOrgCommand: GetOrgCommand,
    private val uploadImageCommand: UploadImageCommand
) {

    /**
     * Runs only after the server accepted the registration; if the org fetch faults, the session's
     * current user is left unchanged and the caller receives that fault instead of the account.
     */
    private fun fetchOrg(
        orgId: ObjectId,
        jsonAccountResponse: JsonObject,
        thumbnailImage: Bitmap?,
        callback: ObjectFaultCallback<Account>
    ) {
        getOrgCommand.execute(orgId, null, object : ObjectFaultCallback<Org> {
            override fun call(obj: Org?, fault: Fault?) {
                if (null == fault) {
                    // The returned account JSON is parsed and cast to `Account` only here, after
                    // the org fetch succeeded.
                    commandHelper.sessionInfo.currentUser =
                        commandHelper.cortexParser.createObjectInstance(jsonAccountResponse) as Account
                    commandHelper.sessionInfo.currentUser?.let { currentUser ->
                        if (!currentUser.getActivationRequired()) {
                            // Skipped for accounts that need activation, so those accounts get no
                            // key check and no login notification but are still passed to the
                            // callback below.
                            commandHelper.checkForFingerprintAndKey(jsonAccountResponse)
                            commandHelper.notificationCenter.postNotification(
                                "kMDNotificationUserDidLogin",
                                null
                            )
                        }
                        // The thumbnail upload does not depend on activation; it is started with a
                        // null callback, so its outcome never reaches the caller.
                        if (null != thumbnailImage) {
                            // Nothing is uploaded when the account has no image property, and the
                            // "content" upload is asserted non-null.
                            currentUser.image?.let { imageProperty ->
                                imageProperty.getUploadForFacet("content")!!
                                    .let { imageUpload ->
                                        val facet = imageProperty.getFacet(imageUpload.name)
                                        uploadImageCommand.execute(
                                            thumbnailImage, imageUpload, facet, null
                                        )
                                    }
                            }
                        }
                    }
                    // Reads the user back from the session, so the caller gets the same instance
                    // the session now holds.
                    callback.call(commandHelper.sessionInfo.currentUser, null)
                } else {
                    callback.call(null, fault)
                }
            }

        })
    }

    /**
     * Registers a new account.
     *
     * @param accountInfo       NotNull: You account information.
     * @param thumbnailImage    Null or Bitmap
     * @param callback          Call Back to be invoked once we success or encounter an error.
     */
    fun execute(
        accountInfo: AccountInfo,
        thumbnailImage: Bitmap?,
        customPropValues: JsonObject?,
        callback: ObjectFaultCallback<Account>
    ) {
        // Declared as `var` because each merge may return a new object that replaces it.
        var jsonBody: JsonObject = JsonObject()

        // When the merge returns null, the body stays empty and the other fields are still added.
        commandHelper.cortexUtils.mergeJsonObjects(jsonBody, accountInfo.apiFormat())
            ?.let { jsonBody = it }

        // add location
        val location = JsonObject()
        location.addProperty("locationName", Build.MODEL)
        location.addProperty("singleUse", false)
        // The FCM token goes inside "location", but only when it is present and non-empty.
        commandHelper.sessionInfo.fcmRegid?.let {
            if (!it.isNullOrEmpty()) {
                location.addProperty(
                    "fcmRegistrationToken", it
                )
            }
        }
        // The invitation token goes at the top level of the body as "token", not inside
        // "location".
        commandHelper.sessionInfo.invitationToken?.let {
            if (it.isNotEmpty()) {
                jsonBody.addProperty("token", it)
            }
        }
        jsonBody.add("location", location)

        // Only a placeholder naming "image.jpg" is sent; the bitmap itself is uploaded later in
        // `fetchOrg`.
        if (null != thumbnailImage) {
            val image = JsonObject()
            image.addProperty("content", "image.jpg")
            jsonBody.add("image", image)
        }

        // Custom properties are merged after every other field; if the merge returns null, the
        // body built so far is kept.
        customPropValues?.let {
            val jsonObject = commandHelper.cortexUtils.mergeJsonObjects(jsonBody, it)
            if (null != jsonObject)
                jsonBody = jsonObject
        }

        commandHelper.api.registerAccount(jsonBody, object : Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject, response: Response) {
                // Runs before the fault check, so a CSRF token in the response is recorded even
                // when the body carries a fault.
                commandHelper.addCRSFTokenToHeadersIfExistsIn(response)
                // A successful HTTP response can still carry a server fault in its body, which
                // goes to the caller as-is.
                val serverFault = commandHelper.getFaultFromResponse(jsonObject)
                if (null != serverFault)
                    callback.call(null, serverFault)
                else {
                    // A missing orgId is passed to the caller's callback as a failure.
                    commandHelper.sessionInfo.orgId?.let {
                        // The org id is read from the session when the response arrives, not when
                        // the request was sent.
                        fetchOrg(it, jsonObject, thumbnailImage, callback)
                    } ?: commandHelper.handleFailure(
                        RetrofitError.unexpectedError(
                            response.url,
                            IllegalArgumentException("orgId cannot be null.")
                        ),
                        callback
                    )
                }
            }

        })
    }
}
