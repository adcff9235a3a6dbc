/*
 * Drives a task-list screen by loading tasks and assets from repositories and turning each outcome
 * into one-shot events the screen observes, such as loading flags, error screens, task launches
 * and navigation to login or main. Every repository LiveData is attached to one MediatorLiveData,
 * which is also exposed as currentTasks, so those sources are only observed while currentTasks has
 * an active observer. When a launched task returns, handleActivityResult stores its result,
 * captures account answers and uploads it. Upload status then flows to the preparing, uploaded or
 * failed handlers. The last task and its result live in TasksRepository, so retries can re-upload
 * them later.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.TasksRepository.TaskUploadResponse
import com.lorvirix.axon.flask.repositories.TasksRepository.UploadStatus
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.primitives.ObjectId

import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult

class TasksViewModel(private val context: Application, private val studyRepository: StudyRepository, private val tasksRepository: TasksRepository, private val assetsRepository: AssetsRepository, private val userRepository: UserRepository, private val preferences: PatientAppPreferences) : AndroidViewModel(context) {
    /**
     * Bundles a task with the request code it is launched under. Each color getter reads the study
     * configuration again on every access rather than copying it.
     */
    class TaskLauncher(val task: Task, val requestCode: Int, private val studyConfiguration: StudyConfiguration) {
        val colorPrimary: Int
            get() = studyConfiguration.colorPrimary

        val colorPrimaryDark: Int
            get() = studyConfiguration.colorPrimaryDark

        val colorSecondary: Int
            get() = studyConfiguration.colorSecondary

        val principalTextColor: Int
            get() = studyConfiguration.principalTextColor

        val secondaryTextColor: Int
            get() = studyConfiguration.secondaryTextColor

        val actionFailedColor: Int
            get() = studyConfiguration.actionFailedColor
    }

    /**
     * Hub for every repository source in this class and also the backing object of currentTasks.
     * Each handler removes its source once it reaches a final state, so later emissions from that
     * source are ignored.
     */
    private val mediator = MediatorLiveData<List<Task>>()
    /**
     * Set when a consent task result comes back and cleared when the completed-consent screen
     * returns. While it is set, a successful upload fetches the signed consent document instead of
     * refreshing the task list.
     */
    private var completedConsentIsShowing = false
    val consentLauncher: SingleLiveEvent<ObjectId> = SingleLiveEvent()
    val selectedTask: SingleLiveEvent<TaskLauncher> = SingleLiveEvent()
    val assetsDownloadedSuccessfully: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val message: SingleLiveEvent<String> = SingleLiveEvent()
    val unexpectedError: SingleLiveEvent<Unit> = SingleLiveEvent()
    val serverError: SingleLiveEvent<Int> = SingleLiveEvent()
    val studyNotFound: SingleLiveEvent<Unit> = SingleLiveEvent()
    val showUploadProgress: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val loadingText: SingleLiveEvent<String> = SingleLiveEvent()
    val loading: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val reloading: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val launchMain: SingleLiveEvent<Unit> = SingleLiveEvent()
    val launchLogin: SingleLiveEvent<Unit> = SingleLiveEvent()
    val retrySignUp: SingleLiveEvent<Unit> = SingleLiveEvent()
    /**
     * Created lazily, so the repository's logout stream is only requested when something first
     * reads it.
     */
    val userLoggedOut: LiveData<Unit> by lazy { userRepository.getAccountLogoutEvents() }
    val formErrorNotification: SingleLiveEvent<String> = SingleLiveEvent()
    private var tasks: List<Task>? = null
    /**
     * Filled from the answers to an authentication task. Read only after that task uploads, to
     * store credentials.
     */
    private var enteredEmail: String? = null
    private var enteredPassword: String? = null
    /**
     * Scans the task's steps for those whose c_account_map property equals answerType, then
     * searches every step result's nested results map for an entry keyed by that step's id. It
     * returns the first match as a string. For example, with answerType "password", a step mapped
     * to "password" with id X returns the value stored under X. It returns null when no step maps
     * to answerType, taskResult is null or no result carries the id.
     */
    private fun getSubmittedStepAnswer(task: Task, taskResult: TaskResult?, answerType: String): String? {
        for (stepRef in task.steps) {
            val step = stepRef.getExpandedObjectReference()
            val type = step.stringValueWithPropertyName("c_account_map")
            if ((type == answerType)) {
                val stepId = step.id.stringRepresentation()
                val results = taskResult?.results?.values ?: emptyList<StepResult<*>>()
                for (stepResult in results) {
                    for ((stepIdResult, value) in stepResult.results as Map<String, StepResult<Any>>) {
                        if (stepIdResult == stepId) {
                            return value.result.toString()
                        }
                    }
                }
            }
        }
        return null
    }

    private fun onPreparingTaskResponseUpload(response: TaskUploadResponse) {
        // Surveys and predefined active tasks show a progress indicator, while every other type
        // shows the generic loading overlay with a localized uploading message.
        if ((response.task.type == TaskType.Survey || response.task.type == TaskType.PredefinedActiveTask)) {
            showUploadProgress.postValue(true)
        } else {
            loadingText.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.main_uploading_response))
            loading.postValue(true)
        }
    }

    /**
     * Branches are tried in order. Each fault test checks both getCode and getErrCode. Fault codes
     * win over task type, so an expired session on a consent task only posts the message and
     * leaves the loading flag as it is.
     */
    private fun onTaskResponseUploadFailed(response: TaskUploadResponse) {
        if ((response.fault?.getCode() == "kSessionExpired" || response.fault?.getErrCode() == "kSessionExpired")) {
            message.postValue(response.fault!!.message)
        } else if ((response.fault?.getCode() == "kUnknownHost" || response.fault?.getErrCode() == "kUnknownHost")) {
            loading.postValue(false)
            serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_NETWORK_ERROR)
        } else if ((response.fault?.getCode() == "axon.invalidArgument.publicUserExists" || response.fault?.getErrCode() == "axon.invalidArgument.publicUserExists")) {
            // Keeps the email the user just entered so the login screen can use it after an
            // existing-account fault.
            lastTask?.let { task ->
                val email = getSubmittedStepAnswer(task, lastTaskResult, "email")
                email?.let { preferences.email = it }
            }
            launchLogin.postValue(Unit)
        } else if ((response.task.type == TaskType.Eligibility || response.task.type == TaskType.Consent)) {
            serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR)
        } else if (response.task.type == TaskType.Authentication) {
            // Joins the top reason and each subfault reason, each followed by a blank line. For
            // example, reason "Invalid" with subfaults "Email taken" and "Weak password" gives
            // "Invalid\n\nEmail taken\n\nWeak password\n\n".
            val buf = StringBuffer()
            response.fault?.reason?.let {
                buf.append(it)
                buf.append("\n\n")
            }
            if (response.fault != null) {
                if (response.fault!!.subfaults != null) {
                    for (fault in response.fault!!.subfaults!!) {
                        buf.append(fault.reason).append("\n\n")
                    }
                }
            }
            formErrorNotification.postValue(buf.toString())
        } else {
            if (response.fault?.reason != null) {
                message.postValue(response.fault!!.reason)
            } else {
                message.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.fragment_signup_error_try_again_text))
            }
            refreshTasks()
        }
    }

    /**
     * A successful authentication upload stores the captured credentials, saves the current user's
     * account data and opens main. Any other task either waits for the signed consent document or
     * reloads the task list.
     */
    private fun onTaskResponseUploaded(uploadResponse: TaskUploadResponse) {
        if (uploadResponse.task.type == TaskType.Authentication) {
            updateFingerprintUserCredentials(true)
            userRepository.getCurrentUser()?.let { userRepository.saveAccountData(it) }
            launchMain.postValue(Unit)
        } else {
            if (completedConsentIsShowing) {
                val params = tasksRepository.fetchConsentDocument(uploadResponse.task.id)
                // On "kMediaNotReady" the handler calls itself again, which starts a new
                // consent-document fetch. This repeats until a signed consent arrives or another
                // fault ends the loop with loading switched off.
                mediator.addSource(params) { consentDocumentResponse ->
                    if (consentDocumentResponse?.signedConsent != null) {
                        consentLauncher.postValue(uploadResponse.task.id)
                    } else {
                        if (consentDocumentResponse?.fault?.getCode() == "kMediaNotReady") {
                            onTaskResponseUploaded(uploadResponse)
                        } else {
                            loading.postValue(false)
                        }
                    }
                    mediator.removeSource(params)
                }
            } else {
                // Posts the repository's cached tasks at once, then starts a background refresh
                // that replaces them.
                currentTasks.postValue(tasksRepository.currentTasks)
                loading.postValue(false)
                fetchTasks(true)
            }
        }
    }

    /**
     * The fault map is keyed by "code". "kAccessDenied" is deliberately ignored here, so the
     * loading flag stays as it was for that case.
     */
    private fun onTasksLoadFault(faults: Map<String, String>) {
        when (faults["code"]) {
            "kUnknownHost" -> {
                message.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.main_no_network_task))
                loading.postValue(false)
                serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_NETWORK_ERROR)
            }
            "kAccessDenied" -> {
            }
            "kNotFound" -> studyNotFound.postValue(Unit)
            else -> unexpectedError.postValue(Unit)
        }
    }

    /**
     * Completed-task contents are refreshed first, so completedTasks() below reflects this load.
     * If an authentication task is already completed and the list still holds one, the user is
     * sent to login. Otherwise a single eligibility, consent or authentication task is launched at
     * once with request code 11. In every case the list is stored and shown.
     */
    private fun onTasksLoaded(tasks: List<Task>) {
        tasksRepository.refreshCompletedTasksContents(tasks)
        val completedAccountSetup = tasksRepository.completedTasks().firstOrNull { it.type == TaskType.Authentication } != null
        val anyAccountSetup = tasks.firstOrNull { it.type == TaskType.Authentication }
        if ((completedAccountSetup && anyAccountSetup != null)) {
            launchLogin.postValue(Unit)
        } else {
            if (tasks.size == 1) {
                val task = tasks.firstOrNull { (it.type == TaskType.Eligibility || it.type == TaskType.Consent || it.type == TaskType.Authentication) }
                if (task != null) {
                    tasksRepository.lastTask = task
                    selectedTask.postValue(TaskLauncher(task, 11, getStudyConfiguration()))
                }
            }
        }
        this.tasks = tasks
        showTasks(tasks)
    }

    private fun saveEncryptedPassword(password: String, fingerprintSwitchChecked: Boolean) {
        userRepository.saveEncryptedPassword(password, fingerprintSwitchChecked)
    }

    private fun showTasks(tasks: List<Task>) {
        currentTasks.postValue(tasks)
        loading.postValue(false)
        reloading.postValue(false)
    }

    /**
     * Does nothing unless a password was captured from an authentication task. It then saves the
     * encrypted password with the fingerprint choice and records the email and logged-in state.
     */
    private fun updateFingerprintUserCredentials(fingerprintSelected: Boolean) {
        enteredPassword?.let {
            saveEncryptedPassword(it, fingerprintSelected)
            preferences.email = enteredEmail
            preferences.wasLoggedIn = true
        }
    }

    /**
     * A null result means a retry, so the repository re-sends its stored upload. Otherwise the new
     * result is uploaded. The source stays attached through PREPARING and any other status, and is
     * removed only on UPLOADED or FAILED.
     */
    private fun uploadTaskResponse(task: Task?, result: TaskResult? = null) {
        task?.let {
            val response = if (result == null) {
                tasksRepository.retryUploadTask(task)
            } else {
                tasksRepository.uploadTaskResponse(it, result)
            }
            mediator.addSource(response) { uploadResponse ->
                MDLog.d(TAG, ">>> Uploading response: ${uploadResponse?.status}")
                if (uploadResponse != null) {
                    when (uploadResponse.status) {
                        UploadStatus.PREPARING -> onPreparingTaskResponseUpload(uploadResponse)
                        UploadStatus.UPLOADED -> {
                            onTaskResponseUploaded(uploadResponse)
                            mediator.removeSource(response)
                            // The user's timezone is sent only after an authentication upload,
                            // once the account exists.
                            if (task.type == TaskType.Authentication) {
                                userRepository.setUserTimezoneOnAxon()
                            }
                        }
                        UploadStatus.FAILED -> {
                            onTaskResponseUploadFailed(uploadResponse)
                            mediator.removeSource(response)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts true or false once the download finishes or fails and then detaches. Intermediate
     * statuses are only logged.
     */
    fun fetchAssets() {
        val source = assetsRepository.fetchAssets()
        mediator.addSource(source) {
            when (it) {
                AssetsRepository.AssetDownloadStatus.DONE -> {
                    assetsDownloadedSuccessfully.postValue(true)
                    mediator.removeSource(source)
                }
                AssetsRepository.AssetDownloadStatus.FAILED -> {
                    assetsDownloadedSuccessfully.postValue(false)
                    mediator.removeSource(source)
                }
                else -> MDLog.d(TAG, "Downloading assetsDownloaded...")
            }
        }
    }

    /**
     * A refresh only raises the reloading flag, while a first load shows the full loading overlay
     * with text. The source is removed after its first emission, so only one result per call is
     * handled, even a null one.
     */
    fun fetchTasks(refresh: Boolean = false) {
        if (refresh) {
            reloading.postValue(true)
        } else {
            loadingText.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.main_loading_data))
            loading.postValue(true)
        }
        val source = tasksRepository.fetchTasks()
        mediator.addSource(source) { tasksResult ->
            tasksResult?.tasks?.let { tasks ->
                onTasksLoaded(tasks)
            }
            tasksResult?.fault?.let { faults ->
                onTasksLoadFault(faults)
            }
            mediator.removeSource(source)
        }
    }

    /**
     * Read from the repository on each access, so it reflects the latest
     * refreshCompletedTasksContents call.
     */
    val completedTasks: List<Task>
        get() = tasksRepository.completedTasks()

    /**
     * Returns the mediator itself, so posting here updates the same LiveData that carries all
     * attached sources.
     */
    val currentTasks: MutableLiveData<List<Task>>
        get() = mediator

    /**
     * Throws IllegalStateException when the repository has no study configuration, for example
     * when a TaskLauncher is built before one exists.
     */
    fun getStudyConfiguration(): StudyConfiguration =
            studyRepository.studyConfiguration ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * Delegates to the repository, so the last task and its result are shared with the
     * repository's retry logic rather than held by this view model.
     */
    var lastTask: Task?
        get() = tasksRepository.lastTask
        set(task) {
            tasksRepository.lastTask = task
        }

    var lastTaskResult: TaskResult?
        get() = tasksRepository.lastTaskResult
        set(taskResult) {
            tasksRepository.lastTaskResult = taskResult
        }

    /**
     * Any result other than RESULT_OK is ignored for every request code.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val task: Task?
        when (requestCode) {
            // result of a launched task
            AppConstants.REQUEST_SURVEY -> {
                task = tasksRepository.lastTask
                // The result is stored as lastTaskResult before the upload, so the failure
                // handlers and later retries can read the answers.
                val taskResult = data?.getSerializableExtra("ViewTaskActivity.ExtraTaskResult") as TaskResult
                tasksRepository.lastTaskResult = taskResult
                task?.let {
                    when (task.type) {
                        TaskType.Authentication -> {
                            // Credentials are only kept in memory here and persisted once the
                            // authentication upload succeeds.
                            enteredPassword = getSubmittedStepAnswer(task, taskResult, "password")
                            enteredEmail = getSubmittedStepAnswer(task, taskResult, "email")
                            preferences.email = enteredEmail
                        }
                        TaskType.Consent -> completedConsentIsShowing = true
                        else -> {
                        }
                    }
                }
                uploadTaskResponse(task, taskResult)
            }
            AppConstants.REQUEST_ERROR -> {
                val errorKey = data?.getIntExtra("extra_error_key", 0)
                when (errorKey) {
                    AppConstants.EXTRA_ERROR_RETRY_ACTION -> {
                        // A network error reloads tasks unless responses are still pending upload.
                        // Any other source re-uploads the last task with its stored result, and a
                        // null stored result turns that into a repository retry.
                        val serverErrorSource = data?.getIntExtra("extras_server_error_source", AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR)
                        if (AppConstants.SERVER_ERROR_SOURCE_NETWORK_ERROR == serverErrorSource) {
                            if (!preferences.hasFailedResponses) {
                                fetchTasks()
                            }
                        } else {
                            val lastTask = tasksRepository.lastTask
                            if (lastTask != null) {
                                uploadTaskResponse(lastTask, tasksRepository.lastTaskResult)
                            }
                        }
                    }
                    else -> {
                        Log.e(TAG, "Error unexpected action: $errorKey")
                    }
                }
            }
            AppConstants.REQUEST_COMPLETED_CONSENT -> {
                completedConsentIsShowing = false
                refreshTasks()
            }
            AppConstants.REQUEST_FORM_ERROR -> {
                // A missing intent falls back to the cancel action.
                val errorKey = data?.getIntExtra("extra_error_key", AppConstants.EXTRA_ERROR_CANCEL_ACTION) ?: AppConstants.EXTRA_ERROR_CANCEL_ACTION
                when (errorKey) {
                    AppConstants.EXTRA_ERROR_RETRY_ACTION -> {
                        loading.postValue(false)
                        retrySignUp.postValue(Unit)
                    }
                    AppConstants.EXTRA_ERROR_CANCEL_ACTION -> {
                        // Cancelling after an authentication form error reloads the task list.
                        // After any other task it just hides the loading overlay.
                        if (lastTask?.type == TaskType.Authentication) {
                            fetchTasks()
                        } else {
                            loading.postValue(false)
                        }
                    }
                    else -> {
                        Log.e(TAG, "Error unexpected action: $errorKey")
                    }
                }
            }
            AppConstants.REQUEST_LANGUAGE_SELECTOR -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshTasks()
                }
            }
            else -> {
                Log.e(TAG, "Error unexpected requestCode: $requestCode")
            }
        }
    }

    fun refreshTasks() {
        fetchTasks(true)
    }

    companion object {
        const val TAG = "TasksViewModel"
    }

    /**
     * Both loads start as soon as the view model is constructed, so the screen observes their
     * events without triggering them.
     */
    init {
        fetchTasks()
        fetchAssets()
    }
}
