/*
 * Sets up the whole process when the application is created: it starts Koin dependency injection
 * with every feature and library module, initializes ResearchStack storage, and starts App Center
 * analytics and crash reporting. It then registers itself as a process lifecycle observer. From
 * then on, process start and stop events toggle a shared foreground flag, and each start also
 * sends an "appIsInForeground" broadcast.
 */
package com.lorvirix.axon.flask

import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.di.appModule
import com.lorvirix.axon.flask.ui.error.errorModule
import com.lorvirix.axon.flask.ui.initialconfiguration.initialConfigurationModule
import com.lorvirix.axon.flask.ui.languageselection.languageSelectionModule
import com.lorvirix.axon.flask.ui.login.loginModule
import com.lorvirix.axon.flask.ui.main.mainModule
import com.lorvirix.axon.flask.ui.profile.profileModule
import com.lorvirix.axon.flask.ui.resources.resourcesModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.flask.ui.verification.verificationModule
import com.lorvirix.axon.flask.ui.welcome.welcomeModule
import com.lorvirix.cortex.di.cortexModule
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.EmptyLogger
import org.researchstack.backbone.storage.file.UnencryptedProvider

open class FlaskApplication : MultiDexApplication(), LifecycleObserver {

    companion object {
        /**
         * Updated only by the two lifecycle callbacks below and readable anywhere through the
         * companion; it stays false until the first ON_START after registration.
         */
        var isAppInForeground = false
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP after a short delay once the last activity stops, so a
     * configuration change does not briefly mark the app as backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun appInBackground() {
        isAppInForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun appInForeground() {
        isAppInForeground = true

        // Receivers must register for this exact action string to be notified.
        sendBroadcast(Intent("appIsInForeground"))
    }

    override fun onCreate() {
        super.onCreate()

        startKoin {
            EmptyLogger()
            androidContext(this@FlaskApplication)
            // All modules are loaded together, so a get() in one module can resolve a definition
            // declared in any other, such as cortexModule or axonModule.
            modules(
                listOf(
                    appModule,
                    initialConfigurationModule,
                    loginModule,
                    welcomeModule,
                    mainModule,
                    resourcesModule,
                    tasksModule,
                    profileModule,
                    errorModule,
                    verificationModule,
                    cortexModule,
                    axonModule,
                    languageSelectionModule
                )
            )
        }

        // Storage uses an unencrypted provider, and the remaining arguments are passed as null.
        org.researchstack.backbone.StorageAccess.getInstance().init(null, UnencryptedProvider(), null, null)

        AppCenter.start(this, getString(R.string.appcenter_secret), Analytics::class.java, Crashes::class.java)

        // Registered last, so lifecycle callbacks can rely on Koin and storage already being
        // started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }
}
