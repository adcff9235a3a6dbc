/*
 * Keeps the patient's fetched task list and the tasks they have completed, and turns the SDK's
 * callback and broadcast calls into LiveData that callers observe. Fetching tasks and uploading a
 * response each register a one-off BroadcastReceiver with an SDK manager, start the work, and
 * return LiveData that the receiver fills as notifications arrive. Each receiver removes itself on
 * a final notification. Completed tasks live in two lists, one for a signed-in user and one for a
 * public-user token, and completedTasks() picks between them on every access.
 */
package com.lorvirix.axon.flask.repositories

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.base.AxonNotification
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.utils.LocaleUtils

class TasksRepository(
        private val axon : MDAxon,
        private val notificationCenter : NotificationCenter,
        private val userRepository: UserRepository,
        private val preferences : PatientAppPreferences) {

    /**
     * Replaced in place by each successful fetch, sorted by name, and cleared on a fetch fault.
     * TaskResponse is given this same list object, not a copy.
     */
    val currentTasks = ArrayList<Task>()
    private val completedGroupTasks = mutableListOf<Task>()
    private val completedPublicTasks = mutableListOf<Task>()

    var lastTask: Task? = null
    var lastTaskResult: TaskResult? = null


    /**
     * A signed-in user wins over a public token. With neither, it logs and returns a fresh empty
     * list, so anything added to it is discarded.
     */
    fun completedTasks() =
            when {
                userRepository.getCurrentUser() != null -> completedGroupTasks
                userRepository.getPublicUserToken() != null -> completedPublicTasks
                else -> {
                    MDLog.e(TAG, "Trying to retrieve completed tasks with no account nor public user token")
                    emptyList<Task>().toMutableList()
                }
            }

    /**
     * Adds the task only if no stored task has the same id, so sending or retrying one task
     * several times keeps a single entry.
     */
    private fun addCompletedTask(task: Task) {
        completedTasks().also {
            if (it.isNotEmpty()) {
                if (it.all{ completedTask -> completedTask.id != task.id }) {
                    it.add(task)
                }
            } else {
                it.add(task)
            }
        }
    }

    /**
     * Keeps only completed tasks whose id appears in tasks, swapping each for the fresh object and
     * keeping the completed list's order. Example: completed [A, B] and fetched [B', C] give
     * completed [B']. An empty completed list is left untouched.
     */
    fun refreshCompletedTasksContents(tasks: List<Task>) {
        completedTasks().let {
            if (it.isNotEmpty()) {
                val newList = ArrayList<Task>()
                it.forEach { completedTask ->
                    tasks.forEach { task ->
                        if (completedTask.id == task.id) {
                            newList.add(task)
                        }
                    }
                }
                // Mutates the existing list rather than assigning a new one, because
                // completedTasks() hands back the backing list itself.
                replaceAllContents(it, newList)
            }
        }
    }

    private fun replaceAllContents(completeTaskList : MutableList<Task>, newList: List<Task>) {
        completeTaskList.clear()
        completeTaskList.addAll(newList)
    }

    /**
     * The secondary constructors set one side or the other. onObject may pass a null
     * signedConsent, which gives a response with both fields null.
     */
    class GetConsentDocumentResponse(val signedConsent: SignedConsentInfo?, val fault: Fault?) {
        constructor(signedConsent: SignedConsentInfo?) : this(signedConsent, null)
        constructor(fault: Fault) : this(null, fault)
    }

    fun fetchConsentDocument(taskId: ObjectId): MutableLiveData<GetConsentDocumentResponse> {
        val response = MutableLiveData<GetConsentDocumentResponse>()
        // postValue can be called from any thread, so the callback's thread does not matter to
        // observers.
        axon.getConsentDocumentForTask(taskId, object : ObjectOrFaultCallback<SignedConsentInfo> {
            override fun onFault(fault: Fault) {
                response.postValue(GetConsentDocumentResponse(fault))
            }
            override fun onObject(signedConsent: SignedConsentInfo?) {
                response.postValue(GetConsentDocumentResponse(signedConsent))
            }
        })
        return response
    }

    /**
     * Same either-or shape as the consent response, with the fault given as a string map taken
     * from the notification extras.
     */
    class TaskResponse(val tasks: List<Task>? = null, val fault: Map<String, String>?) {
        constructor(tasks: List<Task>) : this(tasks, null)
        constructor(fault: Map<String, String>) : this(null, fault)
    }

    fun fetchTasks() : MutableLiveData<TaskResponse> {
        val response = MutableLiveData<TaskResponse>()

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(p0: Context, p1: Intent) {
                when(p1.action) {
                    "kDidReceiveAFaultGettingUserTasksNotification" -> {
                        // The extras object is cast without a check. currentTasks is cleared so no
                        // earlier list is left after a failed fetch.
                        response.postValue(TaskResponse(p1.extras!!.get("object") as Map<String, String>))
                        currentTasks.clear()
                        notificationCenter.removeObserver(this)
                    }
                    "kDidEndGettingUserTasksNotification" -> {
                        val tasks = p1.extras!!.get("object") as MutableList<Task>
                        // Tasks with a null name sort as empty strings, so they come first.
                        tasks.sortBy { it.name ?: "" }
                        currentTasks.clear()
                        currentTasks.addAll(tasks)

                        response.postValue(TaskResponse(currentTasks))
                        notificationCenter.removeObserver(this)
                    }
                    else -> {
                        // Any other action only logs, and the receiver stays attached until a
                        // fault or end notification arrives.
                        MDLog.d(TAG, "Downloading tasks : ${p1.action}")
                    }
                }
            }
        }
        // The observer is keyed by its own receiver, and the removeObserver calls above use the
        // same key to detach it alone.
        axon.taskManager.addObserverToAllNotifications(receiver, receiver)
        // The observer is added before the fetch starts so that early notifications are not
        // missed.
        this.axon.taskManager?.fetchUserTasks()
        return response
    }

    /**
     * task is always set. data carries the notification map for the preparing, uploading and
     * uploaded states, and fault is set only for failures.
     */
    class TaskUploadResponse(val task: Task, val data: Map<*, *>?, val fault: Fault?, val status: UploadStatus) {
        constructor(task: Task, data: Map<*, *>?, status: UploadStatus) : this(task, data, null, status)
        constructor(task: Task, fault: Fault, status: UploadStatus) : this(task, null, fault, status)
    }

    /**
     * A receiver posts PREPARING for start or prepare notifications, UPLOADING for each progress
     * notification, then UPLOADED or FAILED. Only the last two detach the receiver.
     */
    enum class UploadStatus {
        PREPARING, UPLOADING, UPLOADED, FAILED
    }

    @Deprecated("Use uploadTaskResponse() instaed.")
    fun retryUploadTask(task : Task): LiveData<TaskUploadResponse> {
        // A null result makes uploadResponse retry the stored response instead of sending a new
        // one.
        return uploadResponse(task, null)
    }

    fun uploadTaskResponse(task: Task, taskResult: TaskResult): LiveData<TaskUploadResponse> {
        return uploadResponse(task, taskResult)
    }

    private fun uploadResponse(task : Task, taskResult: TaskResult?) : LiveData<TaskUploadResponse> {
        // The task counts as completed before the upload starts, so a failed upload still leaves
        // it in the completed list.
        addCompletedTask(task)

        val liveData = MutableLiveData<TaskUploadResponse>()
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                val notificationName = p1?.action
                val bundleObject = p1?.extras
                // Each upload's receiver handles only its own task's notifications.
                if ((bundleObject?.get("object") as? Map<*, *>)?.get("c_task") != task.id.stringRepresentation()) return

                // Completion and failure are final and remove the observer, while progress and
                // preparing keep it attached for later notifications.
                if (notificationName == "kCompletedResponseToTaskNotification") {
                    MDLog.d(TAG, "Finished sending task response")
                    val response = TaskUploadResponse(task, bundleObject?.get("object") as Map<*, *>, UploadStatus.UPLOADED)
                    liveData.postValue(response)
                    notificationCenter.removeObserver(this)

                } else if (notificationName == "kProgressToTaskResponseNotification") {
                    MDLog.d(TAG, "Sending task response")
                    val response = TaskUploadResponse(task, bundleObject?.get("object") as Map<*, *>, UploadStatus.UPLOADING)
                    liveData.postValue(response)

                } else if (notificationName == "kStartedToSendResponseToTaskNotification"
                        || notificationName == "kPrepareTaskResponseNotification") {
                    MDLog.d(TAG, "Preparing to send task response")
                    val response = TaskUploadResponse(task, bundleObject?.get("object") as Map<*, *>, UploadStatus.PREPARING)
                    liveData.postValue(response)

                } else if (notificationName == "kFailedToSendResponseToTaskNotification") {
                    MDLog.d(TAG, "Failed to send task response")
                    // Marks that some response failed. Nothing in this class clears the flag.
                    preferences.hasFailedResponses = true
                    // The failure extra is read as an AxonNotification, not the Map used by the
                    // other branches.
                    val notification = bundleObject?.get("object") as AxonNotification
                    val fault = notification.fault
                    // Rebuilds the fault with a message localized to the preferred locale read
                    // from the receiver's context, copying all the other fields unchanged.
                    val error = Fault(
                            fault.name,
                            fault.code,
                            axon.getLocalizedError(fault, LocaleUtils.getPreferredLocale(p0)),
                            fault.path,
                            fault.reason,
                            fault.subfaults)
                    val response = TaskUploadResponse(task, error, UploadStatus.FAILED)
                    liveData.postValue(response)
                    notificationCenter.removeObserver(this)

                } else {
                    MDLog.e(TAG, "Error invalid option value: $notificationName")
                }
            }
        }

        // Registered before sending or retrying so that the first notifications reach it. If
        // responseUploader is null, nothing is registered or sent, and the LiveData never receives
        // a value.
        axon.responseUploader?.addObserverToAllNotifications(receiver, receiver)
        if (taskResult == null) {
            // Called when uploadResponse got a null taskResult, which happens only through
            // retryUploadTask.
            axon.responseUploader?.retrySendingResponse(task)
        } else {
            axon.responseUploader?.sendResponse(task, taskResult)
        }
        return liveData
    }

    companion object {
        const val TAG = "TasksRepository"
    }
}
