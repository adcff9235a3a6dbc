package com.lorvirix.axon.flask.ui.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Refreshes the task list each time the app comes back to the foreground.
 */
class ForegroundNotificationReceiver(private val fragment: TasksFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        fragment.onRefresh()
    }
}
