/*
 * Declares the app-wide singletons: preferences, the application Resources, a resources manager,
 * four repositories, a phone number utility and a regex helper. Each is built once, on first
 * injection, and every get() is filled by type from any loaded module.
 */
package com.lorvirix.axon.flask.di

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManagerImpl
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.AppStoredPreferences
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val appModule = module {
    // The explicit type parameter binds the preferences under the PatientAppPreferences interface.
    single<PatientAppPreferences> { AppStoredPreferences(androidApplication(), "flask_preferences") }
    single { androidApplication().resources }
    // The cast sets the binding type to ResourcesManager, so consumers must ask for the interface,
    // not the implementation.
    single { ResourcesManagerImpl(get(), get()) as ResourcesManager }
    //repositories
    single { UserRepository(get(), get(), get(), get(), get()) }
    single { TasksRepository(get(), get(), get(), get()) }
    single { AssetsRepository(get()) }
    single { StudyRepository(get(), get(), get()) }
    single { PhoneNumberUtil.getInstance() }
    single { RegexUtils() }
}
