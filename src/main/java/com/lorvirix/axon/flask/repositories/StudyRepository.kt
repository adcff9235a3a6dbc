/*
 * Wraps MDAxon's callback-based study requests in LiveData. Each request returns a new
 * MutableLiveData that is filled later through postValue. fetchStudy caches the downloaded Study,
 * saves its name and invite flag to the preferences, and starts resource processing.
 * fetchStudyResources and getStudyPreferredLocale depend on that cache and throw
 * IllegalStateException if no study has arrived yet. Resource lists and the configuration are read
 * directly from ResourcesManager, and reset clears both the manager and the preferences.
 */
package com.lorvirix.axon.flask.repositories

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.resourcesmanager.DownloadItem
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import java.util.ArrayList

/**
 * Repository class for fetching study information, consent documents
 * and study resources.
 */
class StudyRepository(
    private val resourcesManager: ResourcesManager,
    private val axon: MDAxon,
    private val preferences: PatientAppPreferences
) {

    /**
     * Set only by a successful fetchStudy; later calls that need the study check this field.
     */
    private var study: Study? = null

    private companion object {
        const val TAG = "StudyRepository"
    }

    fun fetchStudy(): LiveData<GetStudyResponse> {
        Log.d(TAG, "Fetching study info")
        val studyResponse = MutableLiveData<GetStudyResponse>()

        axon.downloadStudyInformation(
            object : ObjectOrFaultCallback<Study> {
                override fun onObject(studyInfo: Study?) {
                    Log.d(TAG, "Study info downloaded ... processing")
                    // If the callback delivers a null study, nothing is posted, so observers of
                    // studyResponse receive no value.
                    if (studyInfo != null) {
                        study = studyInfo
                        preferences.currentStudyName = studyInfo.name
                        preferences.studyRequiresInvite = studyInfo.requiresInvite()
                        // This listener only logs; the result of this processing run is not
                        // reported to callers.
                        val listener = object : ResourcesManager.ProcessListener {
                            override fun onResourceProcessFinish() {
                                MDLog.d(TAG, "Resources process finished")
                            }
                        }
                        resourcesManager.processResources(studyInfo, listener)

                        // Posted right after processing starts, not when it finishes, so the
                        // resources may still be in progress.
                        studyResponse.postValue(GetStudyResponse(studyInfo))
                    } else {
                        MDLog.i(TAG, "studyInfo is empty!")
                    }
                }

                override fun onFault(fault: Fault) {
                    // On a fault, the previously cached study and the preferences stay unchanged.
                    studyResponse.postValue(GetStudyResponse(fault))
                }
            }
        )
        return studyResponse
    }

    /**
     * Fetch the requiresInvite attribute from the study.
     */
    fun requiresInvite(): LiveData<GetRequireInviteResponse> {
        val response = MutableLiveData<GetRequireInviteResponse>()
        // The LiveData is handed to the callback, which is the only place a value can come from.
        axon.requiresInvite(RequiresInviteCallback(response))
        return response
    }

    /**
     * Verify if the provided email and access code are valid.
     */
    fun verifyInvitationPin(email: String, accessCode: String): LiveData<StudyResponse<Boolean>> {
        Log.d(TAG, "Fetching study info")
        val response = MutableLiveData<StudyResponse<Boolean>>()
        axon.verifyInvitationPin(email, accessCode, VerifyInvitationPinCallback(response))
        return response
    }

    /**
     * Fetch the consent documents for the current study.
     */
    fun fetchConsentDocuments(): LiveData<GetConsentDocumentsResponse> {
        val consentDocuments = MutableLiveData<GetConsentDocumentsResponse>()

        // The consent documents come from the study axon treats as current, not from the cached
        // field here.
        axon.getConsentDocumentsForCurrentStudy(ConsentDocumentsCallback(consentDocuments))
        return consentDocuments
    }

    /**
     * Fetch the survey data from the study, this will download all assets needed for this.
     * ResourcesManager takes care of downloading and updating the resources.
     */
    fun fetchStudyResources(): LiveData<GetResourcesResponse> {
        val getResourcesResponse = MutableLiveData<GetResourcesResponse>()

        // Throws IllegalStateException with this message when fetchStudy has not stored a study.
        check(study != null) {
            "Study object was not set, please fetch study info first"
        }
        resourcesManager.processResources(
            study ?: return getResourcesResponse,
            object : ResourcesManager.ResourcesDownloadListener {
                override fun onResourceDownloadSuccess() {
                    // On success, posts true together with the manager's current study resource
                    // list.
                    getResourcesResponse.postValue(GetResourcesResponse(true, resourcesManager.getStudyResources()))
                }

                override fun onResourceDownloadFault(downloadItems: MutableList<DownloadItem>?) {
                    // The failed download items are dropped; observers get only false and a null
                    // list.
                    getResourcesResponse.postValue(GetResourcesResponse(false, null))
                }
            }
        )
        return getResourcesResponse
    }

    fun getStudyPreferredLocale(): List<String> {
        check(study != null) {
            "Study object was not set, please fetch study info first"
        }
        // A study with null supportedLocales gives an empty list instead of null.
        val result: List<String>?
        result = study?.supportedLocales
        return result ?: emptyList()
    }

    fun leaveStudy(): LiveData<LeaveStudyResponse> {
        val response = MutableLiveData<LeaveStudyResponse>()
        axon.leaveStudy(LeaveStudyCallback(response))
        return response
    }

    fun reset() {
        // Clears the manager's resources first, then every stored preference, including the study
        // name and invite flag.
        resourcesManager.reset()
        preferences.clearAll()
    }

    fun getStudyInformation(): ArrayList<Resource>? {
        return resourcesManager.getStudyInformation()
    }

    fun getStudyResources(): List<Resource>? {
        return resourcesManager.getStudyResources()
    }

    /**
     * Read from the manager on every access, so it reflects the last processed resources.
     */
    val studyConfiguration: StudyConfiguration?
        get() = resourcesManager.getStudyConfiguration()
}
