/*
 * Shows the study's task list in a pull-to-refresh RecyclerView and turns TasksViewModel events
 * into view changes, dialogs and activity launches. onViewCreated styles the views from the study
 * configuration, wires the refresh and retry buttons, subscribes to the view model and registers a
 * receiver. onResume and onPause add and remove a second receiver that listens for finished
 * pending responses. A refresh sets tasksAreBeingFetched and asks the view model for tasks. The
 * resulting currentTasks emission reaches showTasks, which either renders the available and
 * completed sections or restarts the fetch if a pending response finished meanwhile, and every
 * launched task screen reports its result back to the view model.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskUploadProgressDialog
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.ui.error.FormErrorActivity
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.login.LoginActivity
import com.lorvirix.axon.flask.ui.main.MainActivity
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteActivity
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigateToLogin
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.primitives.ObjectId

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Fragment displaying the available tasks of the application.
 */
class TasksFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    private val axon: MDAxon by inject()
    /**
     * Koin's sharedViewModel returns the instance scoped to the host activity, so other fragments
     * of that activity see the same state.
     */
    private val viewModel: TasksViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()
    // true while a tasks fetch is in progress
    private var tasksAreBeingFetched = false
    // we keep track of when some task needs to update the study 'tasks' value, so we can fetch them once
    // the app obtains the updated 'tasks' list
    private var tasksNeedRefresh = false

    // to prevent pressing more than one item at the same time
    var taskOpened = false

    /**
     * Created on first use from requireActivity(), so the first access must happen while the
     * fragment is attached; locale changes are pushed to it from updateStringsFromLocale.
     */
    private val flaskUploadProgress: FlaskUploadProgressDialog by lazy { FlaskUploadProgressDialog.dialog(requireActivity()) }

    /**
     * Registered in onResume for the "PendingResponseCompleted" action and unregistered in
     * onPause, so it only reacts while the fragment is resumed.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // Broadcasts are ignored unless a failed response was recorded; the flag is cleared
            // here so a repeated broadcast does not trigger a second refresh.
            if (preferences.hasFailedResponses) {
                // Stops the spinner that onResume may have started for in-flight uploads.
                reload(false)
                preferences.hasFailedResponses = false
                if (tasksAreBeingFetched) {
                    // once the current 'tasks' fetch has finished, tasks will be refreshed again
                    tasksNeedRefresh = true
                } else {
                    // fetch the study 'tasks'
                    refreshTasks()
                }
            }
        }
    }

    /**
     * Posted from showTasks with the number of available tasks, excluding the section header and
     * completed tasks; it is 0 when the list is empty.
     */
    var currentTasksAvailableCount = SingleLiveEvent<Int>()

    /**
     * Built with this fragment; registered in onViewCreated for the "appIsInForeground" action and
     * unregistered in onDestroy, so it stays registered across pause and resume.
     */
    private val foregroundNotificationReceiver = ForegroundNotificationReceiver(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    /**
     * Maps each view-model stream to exactly one handler; called once from onViewCreated, before
     * the locale strings are applied.
     */
    private fun addObservers() {
        observe(viewModel.reloading) { reloading: Boolean ->
            this.reload(reloading)
        }
        observe(viewModel.message) { message: String ->
            this.showToast(message)
        }
        observe(viewModel.unexpectedError) {
            showUnexpectedError()
        }
        observe(viewModel.serverError) { errorSource: Int ->
            launchServerErrorNotification(errorSource)
        }
        observe(viewModel.studyNotFound) {
            showStudyNotFound()
        }
        observe(viewModel.showUploadProgress) { showDialog: Boolean ->
            this.showUploadProgressDialog(showDialog)
        }
        observe(viewModel.consentLauncher) { objectId: ObjectId ->
            this.launchConsentComplete(objectId)
        }
        observe(viewModel.selectedTask) { taskLauncher: TasksViewModel.TaskLauncher ->
            this.launchTask(taskLauncher)
        }
        // Each new list goes through showTasks, which is also where the in-flight fetch flag is
        // cleared.
        observe(viewModel.currentTasks) { newTasks: List<Task> ->
            this.showTasks(newTasks)
        }
        observe(viewModel.launchMain) {
            this.launchMain()
        }
        observe(viewModel.retrySignUp) {
            this.retrySignUp()
        }
        observe(viewModel.formErrorNotification) { errorMsg: String ->
            this.launchFormErrorNotification(errorMsg)
        }
        observe(viewModel.userLoggedOut) {
            this.navigateToLogin()
        }
        observe(viewModel.launchLogin) {
            this.launchLogin()
        }
        // A false value shows the retry banner only when tasks are already on screen; see
        // onAssetsDownloadFault.
        observe(viewModel.assetsDownloadedSuccessfully) { downloadedSuccessfully: Boolean ->
            if (downloadedSuccessfully) this.onAssetsDownloaded() else this.onAssetsDownloadFault()
        }
    }

    /**
     * The study id travels under "study_object_id"; the result comes back through onActivityResult
     * with REQUEST_COMPLETED_CONSENT.
     */
    private fun launchConsentComplete(objectId: ObjectId) {
        val intent = Intent(activity, ConsentCompleteActivity::class.java)
        intent.putExtra("study_object_id", objectId)
        startActivityForResult(intent, AppConstants.REQUEST_COMPLETED_CONSENT)
    }

    private fun launchFormErrorNotification(errorMsg: String) {
        val context = requireContext()
        // The localized generic text comes first, and the view-model message follows after a blank
        // line.
        val formErrorMsg = "${context.getLocalizedString(preferences.preferredLocale, R.string.form_error_generic_msg)}\n\n$errorMsg"
        val intent = Intent(requireContext(), FormErrorActivity::class.java).apply {
            putExtra("extra_error_show_cancel_key", true)
            putExtra("extra_form_error_msg", formErrorMsg)
        }
        startActivityForResult(intent, AppConstants.REQUEST_FORM_ERROR)
    }

    private fun launchLogin() {
        val activity = requireActivity()
        val intent = Intent(activity, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        // finish() closes only the host activity, whereas launchMain uses finishAffinity.
        activity.finish()
    }

    private fun launchMain() {
        val activity = requireActivity()
        val intent = Intent(activity, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        // finishAffinity also closes the activities below this one that share its affinity, and
        // overridePendingTransition(0, 0) suppresses the switch animation.
        activity.finishAffinity()
        activity.overridePendingTransition(0, 0)
    }

    private fun launchServerErrorNotification(errorSource: Int) {
        // The progress dialog is closed first so it does not stay over the error screen.
        showUploadProgressDialog(false)
        // The last task result is forwarded to the error screen; its outcome goes to the view
        // model under REQUEST_ERROR.
        val taskResult = viewModel.lastTaskResult
        val intent = Intent(requireActivity(), ServerErrorActivity::class.java).apply {
            putExtra("ViewTaskActivity.ExtraTaskResult", taskResult)
            putExtra("extras_server_error_source", errorSource)
        }
        startActivityForResult(intent, AppConstants.REQUEST_ERROR)
    }

    /**
     * Unpacks a launcher emitted by the view model; unlike the item click path, this path does not
     * set taskOpened.
     */
    private fun launchTask(selectedTask: TasksViewModel.TaskLauncher) {
        launchTask(
            selectedTask.task,
            selectedTask.requestCode,
            selectedTask.colorPrimary,
            selectedTask.colorPrimaryDark,
            selectedTask.colorSecondary,
            selectedTask.principalTextColor,
            selectedTask.secondaryTextColor,
            selectedTask.actionFailedColor
        )
    }

    private fun loadTaskAdapterItems(adapterItems: List<TaskListItem>) {
        val recyclerView = requireView().findViewById<View>(R.id.recyclerView) as RecyclerView
        // A new adapter replaces the old one on every call instead of updating it, with colors
        // read from the study configuration each time.
        recyclerView.adapter = TasksAdapter(
            adapterItems,
            viewModel.getStudyConfiguration().principalTextColor,
            viewModel.getStudyConfiguration().colorPrimary
        )
    }

    private fun onAssetsDownloadFault() {
        val currentTasks = viewModel.currentTasks.value
        // With no tasks on screen the fault is not shown, so the banner appears only when the
        // current list is non-empty.
        if (!currentTasks.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout?>(R.id.tasksErrorContainer)?.let {
                val errorText = requireView().findViewById<TextView>(R.id.tasksErrorMsg)
                val context = requireContext()
                errorText.text = context.getLocalizedString(
                    preferences.preferredLocale,
                    R.string.fragment_tasks_image_downloading_error_text
                )
                // Swaps the banner's action: refresh is hidden and retry, which re-downloads
                // assets, is shown.
                requireView().findViewById<Button>(R.id.refreshButton).visibility = View.GONE
                requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
                it.visibility = View.VISIBLE
            }
        }
    }

    private fun onAssetsDownloaded() {
        // Reveals the task list and hides the loading fader once the assets are ready.
        requireView().findViewById<RelativeLayout?>(R.id.tasksContainer)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<GradientFaderView?>(R.id.mainLoadingContainer)?.let {
            it.visibility = View.GONE
        }
    }

    private fun refreshTasks() {
        // Hides the error banner before the fetch starts, so the old message does not stay up
        // during the refresh.
        requireView().findViewById<RelativeLayout>(R.id.tasksErrorContainer).visibility = View.GONE
        this.onRefresh()
    }

    private fun reload(reloading: Boolean) {
        // The change is posted to the layout's message queue instead of being set directly, and
        // the view is looked up again when the posted block runs.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing =
                reloading
        }
    }

    private fun retry() {
        requireView().findViewById<RelativeLayout?>(R.id.tasksErrorContainer)?.let {
            it.visibility = View.GONE
        }
        // Only re-downloads assets; the task list itself is not fetched again here.
        viewModel.fetchAssets()
    }

    private fun retrySignUp() {
        // Relaunches the last opened task together with its last result, using the axon overload
        // that takes a result; nothing happens unless both were recorded.
        val task = viewModel.lastTask
        val resultTask = viewModel.lastTaskResult
        if (task != null && resultTask != null) {
            val taskIntent = axon.getTaskActivityIntent(requireContext(), task, resultTask)
            //Apply theming if provided
            val studyConfiguration = viewModel.getStudyConfiguration()
            axon.themeTaskIntent(
                taskIntent,
                studyConfiguration.colorPrimary,
                studyConfiguration.colorPrimaryDark,
                studyConfiguration.colorSecondary,
                studyConfiguration.principalTextColor,
                studyConfiguration.secondaryTextColor,
                studyConfiguration.actionFailedColor
            )
            // The outcome returns under REQUEST_SURVEY, not under the code used when the task was
            // first opened.
            startActivityForResult(taskIntent, AppConstants.REQUEST_SURVEY)
        }
    }

    private fun showStudyNotFound() {
        // Study-not-found and unexpected errors both show a toast and then finish the host
        // activity.
        val message = getString(R.string.main_no_study_text)
        showToast(message)
        requireActivity().finish()
    }

    private fun showTasks(tasks: List<Task>) {
        // Any list arriving here ends the current fetch, even one that is about to be discarded.
        tasksAreBeingFetched = false
        if (tasksNeedRefresh) {
            // Example: a pending response completes during a fetch, the receiver sets the flag,
            // the list arriving here is dropped, and refreshTasks starts a new fetch whose result
            // is rendered next.
            tasksNeedRefresh = false
            refreshTasks()
        } else {
            if (tasks.isNotEmpty()) {
                val onItemClickListener: OnItemClickListener = object : OnItemClickListener {
                    override fun onClick(task: Task) {
                        // taskOpened blocks a second tap until onResume resets it. If the task
                        // yields no intent, no activity starts and taps are accepted again at
                        // once.
                        if(!taskOpened){
                            // Taps are also ignored while a pull-to-refresh is running, so a task
                            // cannot open from a list that is about to change.
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing.not()){
                                taskOpened = true
                                val studyConfiguration = viewModel.getStudyConfiguration()
                                // Stored so retrySignUp can relaunch this task later.
                                viewModel.lastTask = task
                                launchTask(
                                        task,
                                        11,
                                        studyConfiguration.colorPrimary,
                                        studyConfiguration.colorPrimaryDark,
                                        studyConfiguration.colorSecondary,
                                        studyConfiguration.principalTextColor,
                                        studyConfiguration.secondaryTextColor,
                                        studyConfiguration.actionFailedColor
                                )
                            }
                        }
                    }
                }
                val tasksAdapterList = arrayListOf<TaskListItem>()
                val completedTasks = viewModel.completedTasks
                val context = requireContext()

                val taskAdapterItemSectionTitle = context.getLocalizedString(
                    preferences.preferredLocale,
                    R.string.fragment_tasks_section_title_available
                )

                // The adapter list is flat: a header item, then the available tasks, then
                // optionally a second header followed by the completed tasks.
                tasksAdapterList.add(TaskListItem(true, taskAdapterItemSectionTitle))
                tasksAdapterList.addAll(tasks.map { task -> TaskListItem(task, onItemClickListener) })
                // Counted before completed tasks are appended, minus the header: 3 available tasks
                // give a list size of 4 and post 3.
                currentTasksAvailableCount.postValue(tasksAdapterList.size -1)

                if (completedTasks.isNotEmpty()) {
                    val taskAdapterItemCompletedSectionTitle = context.getLocalizedString(
                        preferences.preferredLocale,
                        R.string.fragment_tasks_section_title_completed
                    )
                    tasksAdapterList.add(TaskListItem(true, taskAdapterItemCompletedSectionTitle))
                    // Completed items are built without a click listener.
                    tasksAdapterList.addAll(completedTasks.map { task -> TaskListItem(task) })
                }

                requireView().findViewById<TextView>(R.id.tasksDirective)?.let {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<RelativeLayout?>(R.id.tasksContainer)?.let {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<RelativeLayout>(R.id.tasksErrorContainer).visibility = View.GONE

                loadTaskAdapterItems(tasksAdapterList)
            } else {
                // Empty state: the directive becomes INVISIBLE and keeps its space, the banner is
                // shown and the adapter is emptied.
                requireView().findViewById<TextView>(R.id.tasksDirective).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.tasksErrorContainer).visibility = View.VISIBLE
                currentTasksAvailableCount.postValue(0)
                loadTaskAdapterItems(emptyList())
            }
            // Reached for both empty and non-empty lists, but not when the list was discarded for
            // a re-fetch.
            showUploadProgressDialog(false)
        }
    }

    private fun showToast(message: String) {
        // Showing a message also ends any upload dialog and refresh spinner.
        showUploadProgressDialog(false)
        reload(false)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun showUnexpectedError() {
        val message = getString(R.string.main_general_error_text)
        showToast(message)
        requireActivity().finish()
    }

    private fun showUploadProgressDialog(show: Boolean) {
        if (show) {
            flaskUploadProgress.show()
        } else {
            // dismiss is called only when the dialog is showing, so repeated false requests do
            // nothing.
            if (flaskUploadProgress.isShowing) {
                flaskUploadProgress.dismiss()
            }
        }
    }

    private fun updateStringsFromLocale() {
        val context = requireContext()

        (activity as AppCompatActivity).supportActionBar?.let {
            it.title = context.getLocalizedString(
                preferences.preferredLocale,
                R.string.tab_item_tasks_title
            )
        }

        requireView().findViewById<TextView?>(R.id.tasksDirective)?.let {
            it.text = context.getLocalizedString(
                preferences.preferredLocale,
                R.string.fragment_tasks_callout_text
            )
        }

        // onAssetsDownloadFault later overwrites this default text with the image-download
        // message.
        requireView().findViewById<TextView?>(R.id.tasksErrorMsg)?.let {
            it.text = context.getLocalizedString(
                preferences.preferredLocale,
                R.string.fragment_tasks_no_tasks_text
            )
        }

        requireView().findViewById<Button?>(R.id.retryButton)?.let {
            it.text = context.getLocalizedString(
                preferences.preferredLocale,
                R.string.retry_button_text
            )
        }

        requireView().findViewById<Button?>(R.id.refreshButton)?.let {
            it.text = context.getLocalizedString(
                preferences.preferredLocale,
                R.string.fragment_tasks_no_tasks_button_text
            )
        }

        flaskUploadProgress.onLocaleChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the view model, whatever its request code, and the view
        // model decides what follows.
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireContext().unregisterReceiver(foregroundNotificationReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; the dialog is hidden rather than dismissed, so
        // it can be shown again.
        requireContext().unregisterReceiver(broadCastReceiver)
        if (flaskUploadProgress.isShowing) {
            flaskUploadProgress.hide()
        }
    }

    override fun onRefresh() {
        // Marks the fetch as in flight before asking the view model, so a broadcast arriving now
        // defers instead of starting a second fetch.
        tasksAreBeingFetched = true
        viewModel.refreshTasks()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("PendingResponseCompleted")
        requireContext().registerReceiver(broadCastReceiver, filter)

        val hasFailedResponses = preferences.hasFailedResponses
        // The uploader is consulted only when failed responses are recorded; otherwise no spinner
        // is shown.
        val isUploading = if (hasFailedResponses) axon.responseUploader.uploadingResponseTaskIds.isNotEmpty() else false

        if (isUploading) {
            reload(true)
        }

        // Re-enables task taps after returning from a launched task.
        taskOpened = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // 12 dp is converted to pixels for the current display density.
        val cornerRadius = AppUtils.convertDpToPixel(12f, context)
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners; the last pair is zero, so only the bottom-left corner is square.
        shape.cornerRadii = floatArrayOf(
            cornerRadius, cornerRadius, cornerRadius,
            cornerRadius, cornerRadius, cornerRadius, 0.0f, 0.0f
        )
        shape.setColor(viewModel.getStudyConfiguration().colorPrimary)

        requireView().findViewById<TextView>(R.id.tasksDirective).background = shape
        // The text color is the configuration's contrast color for the primary color, which
        // matches the background set above.
        requireView().findViewById<TextView>(R.id.tasksDirective).setTextColor(viewModel.getStudyConfiguration().getContrastColor(viewModel.getStudyConfiguration().colorPrimary))
        requireView().findViewById<Button>(R.id.refreshButton).background = viewModel.getStudyConfiguration().principalColorButtonDrawable
        requireView().findViewById<Button>(R.id.refreshButton).setTextColor(viewModel.getStudyConfiguration().whiteToSecondaryColorStateList)
        requireView().findViewById<Button>(R.id.refreshButton).setOnClickListener { refreshTasks() }
        requireView().findViewById<Button>(R.id.retryButton).background = viewModel.getStudyConfiguration().principalColorButtonDrawable
        requireView().findViewById<Button>(R.id.retryButton).setTextColor(viewModel.getStudyConfiguration().whiteToSecondaryColorStateList)
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener { retry() }
        ImageViewCompat.setImageTintList(requireView().findViewById<AppCompatImageView>(R.id.tasksErrorImage), ColorStateList.valueOf(viewModel.getStudyConfiguration().colorPrimary))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(viewModel.getStudyConfiguration().colorPrimary)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        val manager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        // Observers are attached after the views are styled and wired, so handlers that fire at
        // once find them ready.
        addObservers()
        updateStringsFromLocale()

        requireContext().registerReceiver(foregroundNotificationReceiver, IntentFilter("appIsInForeground"))
    }

    /**
     * Gets the task's intent from axon, applies the study colors to it and starts it for a result
     * under the given request code, so the outcome returns through onActivityResult.
     */
    private fun launchTask(
        task: Task,
        requestCode: Int,
        colorPrimary: Int,
        colorPrimaryDark: Int,
        colorSecondary: Int,
        principalTextColor: Int,
        secondaryTextColor: Int,
        failedTextColor: Int
    ) {
        val taskIntent = axon.getTaskActivityIntent(requireContext(), task)
        // With no intent nothing starts and onResume does not run, so the tap guard is released
        // here.
        if (taskIntent == null) taskOpened = false

        taskIntent?.let { //only proceed if there is an intent for the task
            //Apply theming if provided
            axon.themeTaskIntent(
                taskIntent,
                colorPrimary,
                colorPrimaryDark,
                colorSecondary,
                principalTextColor,
                secondaryTextColor,
                failedTextColor
            )


            startActivityForResult(taskIntent, requestCode)
        }
    }

}
