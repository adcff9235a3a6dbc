/*
 * Adapts SDK callbacks and a broadcast to LiveData. Each callback posts one response object that
 * holds either the value or the Fault, using postValue so it can be called from any thread.
 * AuthEntityObserver turns auth-entity broadcasts into UserAccountStatusEvent values.
 * LogoutEventObserver, observing those events, fires a single-shot trigger when the old status was
 * logged in and the new one is not.
 */
package com.lorvirix.axon.flask.repositories

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.environmentpicker.base.SingleMediatorEvent
import com.lorvirix.axon.flask.repositories.UserRepository.UserAccountStatus
import com.lorvirix.axon.flask.repositories.UserRepository.UserAccountStatusEvent
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.cortex.model.Fault

class RequiresInviteCallback(private val response: MutableLiveData<GetRequireInviteResponse>) : ObjectOrFaultCallback<Boolean> {
    /**
     * A null requiresInvite from the SDK is passed on as is, so both fields of the response can be
     * null.
     */
    override fun onObject(requiresInvite: Boolean?) = response.postValue(GetRequireInviteResponse(requiresInvite, null))
    override fun onFault(fault: Fault) = response.postValue(GetRequireInviteResponse(null, fault))
}

class VerifyInvitationPinCallback(private val response: MutableLiveData<StudyResponse<Boolean>>) : SuccessOrFaultCallback {
    override fun onSuccess() = response.postValue(StudyResponse(true))
    override fun onFault(fault: Fault) = response.postValue(StudyResponse(fault))
}

class LeaveStudyCallback(private val response: MutableLiveData<LeaveStudyResponse>) : SuccessOrFaultCallback {
    override fun onSuccess() = response.postValue(LeaveStudyResponse(true))
    override fun onFault(fault: Fault) = response.postValue(LeaveStudyResponse(fault))
}

class ConsentDocumentsCallback(private val response: MutableLiveData<GetConsentDocumentsResponse>) : ObjectsListOrFaultCallback<SignedConsentInfo> {
    /**
     * hasMore is dropped, so only the documents delivered in this call reach the response.
     */
    override fun onResult(documents: List<SignedConsentInfo>?, hasMore: Boolean) =
        response.postValue(GetConsentDocumentsResponse(documents, null))

    override fun onFault(fault: Fault, hasMore: Boolean) = response.postValue(GetConsentDocumentsResponse(null, fault))
}

/**
 * Turns the SDK's auth-entity notifications ("old"/"new" in the "object" map) into status events.
 */
class AuthEntityObserver(private val events: MutableLiveData<UserAccountStatusEvent>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val info = intent.extras?.get("object") as Map<*, *>
        // postValue lets this run on whichever thread delivers the broadcast; observers get it on
        // the main thread, and if several posts land before then, only the last is delivered.
        events.postValue(UserAccountStatusEvent(UserAccountStatus.from(info["new"] as String), UserAccountStatus.from(info["old"] as String)))
    }
}

/**
 * Fires when a logged-in account stops being the auth entity.
 */
class LogoutEventObserver(private val trigger: SingleMediatorEvent<Unit>) : Observer<UserAccountStatusEvent> {
    override fun onChanged(event: UserAccountStatusEvent?) {
        // Example: old LOGGED_IN with any other new status fires; both LOGGED_IN, old not
        // LOGGED_IN, or a null event do nothing.
        if (event?.oldValue == UserAccountStatus.LOGGED_IN && event.newValue != UserAccountStatus.LOGGED_IN) {
            // This uses setValue, not postValue, so onChanged must run on the main thread, as it
            // does for a LiveData observer.
            trigger.value = Unit
        }
    }
}
