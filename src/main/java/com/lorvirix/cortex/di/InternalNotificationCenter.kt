package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.localnotifications.NotificationCenter

/**
 * The SDK's NotificationCenter, delivering to receivers with the application as their context.
 */
class InternalNotificationCenter constructor(context: Application) : NotificationCenter(context)
