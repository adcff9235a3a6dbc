/*
 * Runs first-run setup as a state machine over the ConfigState values held in configState. onEvent
 * checks each event against the current state, throws IllegalStateException when the event does
 * not fit, and otherwise posts the next state. configStateMediator passes each applied state to
 * its observers and then to onStateChanged. onStateChanged shows a progress message and starts
 * that state's work: reading stored or manifest configuration, initializing Axon, fetching the
 * study, choosing a locale, or downloading study resources and public images. Each piece of work
 * ends by raising another event, directly or from a repository LiveData callback, and the
 * screen-driven states wait for the public process and retrieve methods. A failure posts a text on
 * error and raises ERROR, which keeps the state to restart from for retry.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.FlaskApplication
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.AssetsRepository.AssetDownloadStatus
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.welcome.WelcomeFragment.UserActions
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import java.util.Locale

/**
 * All progress goes out through LiveData, so the owning screen must observe configStateMediator
 * and the repository mediators for the flow to move at all.
 */
class InitialConfigurationViewModel(private val context: Application,
                                    private val axon: MDAxon,
                                    private val studyRepository: StudyRepository,
                                    private val assetsRepository: AssetsRepository,
                                    private val userRepository: UserRepository,
                                    private val preferences: PatientAppPreferences) : AndroidViewModel(context) {

    /**
     * Set only by fetchStudyInformation. CHOOSE_PREFERRED_LOCALE reads it, and that state is
     * reached only after STUDY_LOADED, which is raised right after the assignment. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var study: Study
    /**
     * Invitation token from setInviteToken. If it is set before onCreate, onCreate starts with
     * INVITATION_TOKEN_RECEIVED instead of INIT. LOCALE_AVAILABLE hands it to userRepository, and
     * its presence skips the invitation requirement.
     */
    private var token: String? = null

    /**
     * Every transition here goes through postValue. A new value shows up in configState.value only
     * after the main thread applies it, and several posts made before that collapse into the last
     * one.
     */
    val configState = MutableLiveData<ConfigState>()
    /**
     * The source callback registered in onCreate copies each state here before calling
     * onStateChanged. Observers therefore see a state before its work starts, and if nothing
     * observes this mediator, onStateChanged never runs.
     */
    val configStateMediator = MediatorLiveData<ConfigState>()

    /**
     * This and the two mediators below host LiveData returned by the repositories, and this class
     * never sets their own values. A source's callback runs only while its mediator has an active
     * observer, and sources added here are never removed.
     */
    val assetsMediator = MediatorLiveData<AssetDownloadStatus>()
    val resourcesMediator = MediatorLiveData<Study>()
    /**
     * Shared by the requiresInvite check in LOCALE_AVAILABLE and by every study fetch, so it can
     * hold several sources at once.
     */
    val studyMediator = MediatorLiveData<Study>()

    /**
     * Fired when setup should end early: the email is already verified when a token arrives, or
     * verification is refused.
     */
    val closeInitialFlow = SingleLiveEvent<Unit>()
    /**
     * Progress texts, localized with preferences.preferredLocale as it stands at the moment of
     * posting.
     */
    val message = SingleLiveEvent<String>()
    /**
     * Each failure text posted in this class is followed at once by the ERROR event.
     */
    val error = SingleLiveEvent<String>()

    /**
     * ERROR stores the state current when it is raised. INVITATION_TOKEN_RECEIVED also posts this
     * value when verification is not pending, so on the very first call it yields INITIAL_LOAD.
     */
    private var retryState: ConfigState = ConfigState.INITIAL_LOAD

    /**
     * Must run once, after setInviteToken if there is a token. A second call registers configState
     * again with a new callback, which MediatorLiveData rejects, and INIT also refuses to start
     * over once a state exists.
     */
    fun onCreate() {
        configStateMediator.addSource(configState) {
            configStateMediator.value = it
            onStateChanged(it)
        }

        // With a token, configState is still null here, so INVITATION_TOKEN_RECEIVED posts
        // retryState, which is INITIAL_LOAD, unless the email is already verified.
        if (token != null) {
            onEvent(ConfigEvent.INVITATION_TOKEN_RECEIVED)
        } else {
            onEvent(ConfigEvent.INIT)
        }
    }

    /**
     * Validates an event against configState.value and posts the next state; a state's work runs
     * later, in onStateChanged. Calls come from the screen, from onStateChanged, and from
     * repository and Axon callbacks. postValue lets those calls come from any thread.
     */
    fun onEvent(event: ConfigEvent) {
        MDLog.d("***", "onConfigEvent: $event")
        when (event) {
            ConfigEvent.INIT -> {

                // INIT is valid only as the first event; once any state has been applied, it
                // throws.
                if (configState.value != null) throw IllegalStateException(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_event_init_exception
                    )
                )

                configState.postValue(ConfigState.INITIAL_LOAD)
            }
            ConfigEvent.INVITATION_TOKEN_RECEIVED -> {

                // A verified email ends the flow at once, whatever the current state.
                if (userRepository.wasUserEmailVerified()) {
                    closeInitialFlow.postValue(Unit)
                } else {
                    // Outside ACCOUNT_VERIFICATION, the flow restarts from retryState. For
                    // example, after an ERROR raised during AXON_INITIALIZATION, it posts
                    // AXON_INITIALIZATION again and reruns initialization.
                    when (configState.value) {
                        ConfigState.ACCOUNT_VERIFICATION -> {
                            userRepository.verifyToken(token)
                            configState.postValue(ConfigState.STUDY_DOWNLOAD)
                        }
                        else -> configState.postValue(retryState)
                    }
                }
            }
            ConfigEvent.STORED_CONFIGURATION_FOUND -> {

                // Also accepted in LOAD_CONFIG_FROM_MANIFEST, because saveManifestConfig raises
                // this event in that state after copying the manifest values into preferences.
                if (configState.value != ConfigState.INITIAL_LOAD && configState.value != ConfigState.LOAD_CONFIG_FROM_MANIFEST) {
                    throw IllegalStateException(
                        String.format(
                            getLocalizedString(
                                context,
                                preferences.preferredLocale,
                                R.string.initial_config_event_exeption
                            ), configState.value, event
                        )
                    )
                }

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_event_stored_configuration_found
                    )
                )
                configState.postValue(ConfigState.AXON_INITIALIZATION)
            }
            ConfigEvent.STORED_CONFIGURATION_MISSING -> {

                // Only initialLoad raises this, while the state is INITIAL_LOAD. The fallback is
                // the application manifest.
                if (configState.value != ConfigState.INITIAL_LOAD) {
                    throwIllegalStateExceptionFor(event)
                }

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_event_stored_configuration_missing
                    )
                )
                configState.postValue(ConfigState.LOAD_CONFIG_FROM_MANIFEST)
            }
            ConfigEvent.STORED_CONFIGURATION_READ_FROM_ENV_PICKER -> {

                // Raised by retrieveAndSaveEnvironmentPickerConfig after it has written the picker
                // values, so a rejected event still leaves them in preferences.
                if (configState.value == ConfigState.ENV_PICKER) {
                    message.postValue(
                        getLocalizedString(
                            context,
                            preferences.preferredLocale,
                            R.string.initial_config_event_stored_configuration_from_env_picker
                        )
                    )
                    configState.postValue(ConfigState.AXON_INITIALIZATION)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.AXON_INITIALIZED -> {

                if (configState.value != ConfigState.AXON_INITIALIZATION) {
                    throwIllegalStateExceptionFor(event)
                }

                // After initialization, the study is first fetched to learn its locales.
                // STUDY_DOWNLOAD_LANGUAGE marks that first fetch so that STUDY_LOADED can tell it
                // apart.
                configState.postValue(ConfigState.STUDY_DOWNLOAD_LANGUAGE)
            }
            ConfigEvent.STUDY_LOADED -> {

                // The same event splits on which fetch produced it. The first fetch, in
                // STUDY_DOWNLOAD_LANGUAGE, leads to locale choice; the second, in STUDY_DOWNLOAD
                // after the locale is settled, leads to study configuration.
                if (configState.value == ConfigState.STUDY_DOWNLOAD) {
                    configState.postValue(ConfigState.STUDY_CONFIGURATION)
                } else if (configState.value == ConfigState.STUDY_DOWNLOAD_LANGUAGE) {
                    configState.postValue(ConfigState.CHOOSE_PREFERRED_LOCALE)
                } else {
                    throwIllegalStateExceptionFor(event)
                }
            }
            ConfigEvent.LOCALE_AVAILABLE -> {

                // Runs before the state check, so Axon receives a stored locale even when the
                // event is then rejected.
                preferences.preferredLocale?.let { axon.setPreferredLocale(context, it) }
                if (configState.value == ConfigState.CHOOSE_PREFERRED_LOCALE || configState.value == ConfigState.MANUALLY_PREFERRED_LOCALE) {

                    token?.let { userRepository.setInvitationToken(it) }

                    // Logged-in users, and users who already have a public user id, skip the
                    // invitation check and go straight to the second study download.
                    if (!userRepository.hasBeenLoggedIn()) {
                        // anonymous users must first check whether the study requires an invitation
                        if (userRepository.getPublicUserId().isNullOrEmpty()) {
                            // An invitation is demanded only when requireInvite is true and no
                            // token is held. A null requireInvite posts no state. A result
                            // carrying both a flag and a fault runs both branches.
                            studyMediator.addSource(studyRepository.requiresInvite()) {
                                if (it?.requireInvite != null) {
                                    if (it.requireInvite!! && token == null) {
                                        configState.postValue(ConfigState.ACCOUNT_VERIFICATION)
                                    } else
                                        configState.postValue(ConfigState.STUDY_DOWNLOAD)
                                }
                                if (it?.fault != null) {
                                    error.postValue(axon.getLocalizedError(it.fault, preferences.preferredLocale))
                                    onEvent(ConfigEvent.ERROR)
                                }
                            }
                        } else {
                            configState.postValue(ConfigState.STUDY_DOWNLOAD)
                        }
                    } else {
                        configState.postValue(ConfigState.STUDY_DOWNLOAD)
                    }

                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.LOCALE_UNDEFINED -> {

                // Reached only when the phone's locale is not among several study locales. The
                // screen then has to supply a locale through processLanguageSelection.
                if (configState.value == ConfigState.CHOOSE_PREFERRED_LOCALE) {
                    configState.postValue(ConfigState.MANUALLY_PREFERRED_LOCALE)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.STUDY_CONFIGURED -> {

                if (configState.value == ConfigState.STUDY_CONFIGURATION) {
                    configState.postValue(ConfigState.PUBLIC_IMAGES_DOWNLOAD)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.ACCOUNT_VERIFIED -> {

                if (configState.value == ConfigState.ACCOUNT_VERIFICATION) {
                    configState.postValue(ConfigState.STUDY_DOWNLOAD)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.ACCOUNT_NOT_VERIFIED -> {

                // A refused verification ends the flow through closeInitialFlow, and configState
                // stays ACCOUNT_VERIFICATION.
                if (configState.value == ConfigState.ACCOUNT_VERIFICATION) {
                    closeInitialFlow.postValue(Unit)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.PUBLIC_IMAGES_DOWNLOADED -> {

                if (configState.value == ConfigState.PUBLIC_IMAGES_DOWNLOAD) {
                    // An already logged-in user skips the welcome screen. LOGIN is handled at
                    // once, while configState is still PUBLIC_IMAGES_DOWNLOAD, which is why LOGIN
                    // accepts that state.
                    if (userRepository.hasBeenLoggedIn()) {
                        onEvent(ConfigEvent.LOGIN)
                    } else {
                        configState.postValue(ConfigState.WELCOME_SCREEN)
                    }
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.JOIN_STUDY -> {

                // Comes from processWelcomeUserInteraction.
                if (configState.value == ConfigState.WELCOME_SCREEN) {
                    configState.postValue(ConfigState.CONFIGURATION_DONE_JOIN_STUDY)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.LOGIN -> {

                if (configState.value == ConfigState.WELCOME_SCREEN || configState.value == ConfigState.PUBLIC_IMAGES_DOWNLOAD) {
                    configState.postValue(ConfigState.CONFIGURATION_DONE_LOGIN)
                } else throwIllegalStateExceptionFor(event)
            }
            ConfigEvent.ERROR -> {

                // Remembers where the failure happened, so retry re-enters that state and reruns
                // its work; with no state yet it falls back to INITIAL_LOAD. It reads the last
                // applied value, not one still pending in postValue.
                retryState = configState.value ?: ConfigState.INITIAL_LOAD
                configState.postValue(ConfigState.ERROR)
            }
        }
    }

    /**
     * Handles the screen's locale choice. LOCALE_AVAILABLE then requires CHOOSE_PREFERRED_LOCALE
     * or MANUALLY_PREFERRED_LOCALE and throws in any other state.
     */
    fun processLanguageSelection(data: Intent) {

        // The extra is stored as is; Axon needs a locale, so a null extra throws here before
        // LOCALE_AVAILABLE is raised.
        val localeChosen: String? = data.getStringExtra("locale_extra")
        preferences.preferredLocale = localeChosen
        axon.setPreferredLocale(context, localeChosen!!)
        onEvent(ConfigEvent.LOCALE_AVAILABLE)
    }

    /**
     * Maps the welcome screen's result to an event. A missing extra makes the cast to UserActions
     * throw. JOIN_STUDY is accepted only in WELCOME_SCREEN.
     */
    fun processWelcomeUserInteraction(data: Intent) {

        when(data.getSerializableExtra("1001") as UserActions) {
            UserActions.JOIN_STUDY -> onEvent(ConfigEvent.JOIN_STUDY)
            UserActions.LOGIN -> onEvent(ConfigEvent.LOGIN)
        }
    }

    /**
     * Affects startup only if called before onCreate. Later calls still change what
     * LOCALE_AVAILABLE and INVITATION_TOKEN_RECEIVED use.
     */
    fun setInviteToken(token: String) {

        this.token = token
    }

    /**
     * Re-posts the state saved by ERROR, which reruns that state's work. For example, a fault
     * during STUDY_DOWNLOAD leads to fetching the study again.
     */
    fun retry() {
        configState.postValue(retryState)
    }

    /**
     * Public for tests, so a state's work can be triggered without LiveData; in the app it is
     * called only from the configStateMediator callback. Each branch posts a message, then either
     * starts work that ends in an event or waits for the screen. ERROR and null do nothing here.
     */
    @VisibleForTesting
    fun onStateChanged(nextState: ConfigState?) {

        MDLog.d("***", "onStateChanged: $nextState")

        when (nextState) {
            ConfigState.INITIAL_LOAD -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_initial_load
                    )
                )
                // initialLoad raises FOUND or MISSING synchronously, while configState is already
                // INITIAL_LOAD, so the state checks in onEvent pass.
                initialLoad(preferences)

            }
            ConfigState.LOAD_CONFIG_FROM_MANIFEST -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_load_mainfest_config
                    )
                )

                // The four lorvirix.* keys are read from the application meta-data.
                // saveManifestConfig raises ERROR if any of them is absent.
                val config: Bundle = loadConfigFromManifest()

                // A key missing from the bundle gives null here.
                val baseUrl = config.getString("lorvirix.BaseUrl")
                val clientKey = config.getString("lorvirix.ClientKey")
                val clientOrg = config.getString("lorvirix.Organization")
                val studyId = config.getString("lorvirix.StudyId")

                saveManifestConfig(preferences, baseUrl, clientKey, clientOrg, studyId)
            }
            ConfigState.ENV_PICKER -> {

                // Waits for retrieveAndSaveEnvironmentPickerConfig; nothing here moves the flow
                // on.
                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_environment_picker
                    )
                )
            }
            ConfigState.AXON_INITIALIZATION -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_axon_initialization
                    )
                )

                // Reads the values written by saveEnvironmentConfigurationToPreferences. The
                // argument order is baseUrl, clientOrg, clientKey, studyId; the save helpers take
                // clientKey before clientOrg, so positional calls must be checked against each
                // signature.
                initializeAxon(
                    preferences.get("base_url", null),
                    preferences.get("client_org", null),
                    preferences.get("client_key", null),
                    preferences.get("study_id", null),
                    preferences.get("preferred_locale", null)
                )

            }
            // Both download states run the same fetch; only the handling of STUDY_LOADED differs.
            ConfigState.STUDY_DOWNLOAD, ConfigState.STUDY_DOWNLOAD_LANGUAGE -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_study_download
                    )
                )
                fetchStudyInformation()
            }
            ConfigState.CHOOSE_PREFERRED_LOCALE -> {

                if ("".isNotEmpty()) preferences.preferredLocale = ""

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_choose_preferred_locale
                    )
                )

                MDLog.d("***", "Phone's locale: " + Locale.getDefault())
                MDLog.d("***", "Preferred Locale: " + preferences.preferredLocale)
                MDLog.d("***", "Study Locales: " + study.getSupportedLocales())


                // Locale.toString joins language and country with an underscore, such as en_US.
                // The contains check below compares exact strings, so en_US matches an entry en_US
                // but not an entry en.
                val localeDefault: String = Locale.getDefault().toString()
                val supportedLocales: List<String?>? = study.getSupportedLocales()

                // An already stored locale wins and leaves displayLanguageSelector unchanged.
                if (preferences.preferredLocale != null) {
                    onEvent(ConfigEvent.LOCALE_AVAILABLE)
                } else if (supportedLocales != null) {
                    // The selector is offered only when the study lists two or more locales.
                    preferences.displayLanguageSelector = supportedLocales.size > 1

                    if (supportedLocales.size == 1) {
                        // only one locale, so set and use it
                        preferences.preferredLocale = supportedLocales[0]
                        onEvent(ConfigEvent.LOCALE_AVAILABLE)

                    } else {
                        // With phone locale en_US, study locales [en_US, fr_FR] give
                        // preferredLocale en_US and LOCALE_AVAILABLE. Study locales [de_DE, fr_FR]
                        // raise LOCALE_UNDEFINED, and the flow moves to MANUALLY_PREFERRED_LOCALE.
                        if (supportedLocales.size == 0 || supportedLocales.contains(localeDefault)) {
                            // use the phone's locale if the study supports it or defines no locales
                            preferences.preferredLocale = localeDefault
                            onEvent(ConfigEvent.LOCALE_AVAILABLE)
                        } else {
                            // always prompt user manually for a choice
                            onEvent(ConfigEvent.LOCALE_UNDEFINED)
                        }
                    }
                } else {

                    // no study locales defined: use the phone's locale
                    preferences.displayLanguageSelector = false
                    preferences.preferredLocale = localeDefault
                    onEvent(ConfigEvent.LOCALE_AVAILABLE)
                }
            }
            ConfigState.MANUALLY_PREFERRED_LOCALE -> {

                // Waits for processLanguageSelection.
                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_choose_preferred_locale_manually
                    )
                )
            }
            ConfigState.ACCOUNT_VERIFICATION -> {

                // Waits for ACCOUNT_VERIFIED, ACCOUNT_NOT_VERIFIED or INVITATION_TOKEN_RECEIVED
                // from outside.
                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_account_verification
                    )
                )
            }
            ConfigState.STUDY_CONFIGURATION -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_study_configuration
                    )
                )
                configureStudy()
            }
            ConfigState.PUBLIC_IMAGES_DOWNLOAD -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_public_images_download
                    )
                )
                downloadPublicImages()
            }
            ConfigState.WELCOME_SCREEN -> {

                // Waits for processWelcomeUserInteraction.
                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_welcome_screen
                    )
                )
            }
            ConfigState.CONFIGURATION_DONE_JOIN_STUDY -> {

                // This state and CONFIGURATION_DONE_LOGIN end the flow. Only ERROR and
                // INVITATION_TOKEN_RECEIVED, which accept any state, can still move it.
                userRepository.hasJoinedStudy(true)

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_done_join_study
                    )
                )
            }
            ConfigState.CONFIGURATION_DONE_LOGIN -> {

                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_state_done_login
                    )
                )
            }
            else -> {}
        }
    }

    /**
     * Runs only from STUDY_CONFIGURATION, the one state in which STUDY_CONFIGURED is accepted. A
     * null emission is ignored, and the success flag chooses between STUDY_CONFIGURED and ERROR.
     */
    private fun configureStudy() {

        resourcesMediator.addSource(studyRepository.fetchStudyResources()) {

            if (it != null) {
                if (it.success) {
                    message.postValue(
                        getLocalizedString(
                            context,
                            preferences.preferredLocale,
                            R.string.initial_config_state_study_resources_downloaded
                        )
                    )
                    onEvent(ConfigEvent.STUDY_CONFIGURED)
                } else {
                    error.postValue(
                        getLocalizedString(
                            context,
                            preferences.preferredLocale,
                            R.string.initial_config_error_unable_to_download_study_items

                        )
                    )
                    onEvent(ConfigEvent.ERROR)
                }
            }
        }
    }

    /**
     * DOWNLOADING only refreshes the message and may arrive several times. DONE raises
     * PUBLIC_IMAGES_DOWNLOADED, and FAILED reports the failure and raises ERROR. Null emissions
     * are skipped.
     */
    private fun downloadPublicImages() {

        assetsMediator.addSource(assetsRepository.fetchAssets(), Observer<AssetDownloadStatus> {
            if (it != null) {
                when (it) {
                    AssetDownloadStatus.DOWNLOADING -> message.postValue(
                        getLocalizedString(
                            context,
                            preferences.preferredLocale,
                            R.string.initial_config_state_public_image_download
                        )
                    )
                    AssetDownloadStatus.DONE -> onEvent(ConfigEvent.PUBLIC_IMAGES_DOWNLOADED)
                    AssetDownloadStatus.FAILED -> {
                        error.postValue(
                            getLocalizedString(
                                context,
                                preferences.preferredLocale,
                                R.string.initial_config_error_downloading_public_images
                            )
                        )
                        onEvent(ConfigEvent.ERROR)
                    }

                }
            }
        })
    }

    /**
     * Stored configuration counts as found only when all four keys are present. A single missing
     * key, such as study_id, sends the flow to the manifest instead.
     */
    private fun initialLoad(preferences: PatientAppPreferences) {

        val baseUrl = preferences.get("base_url", null)
        val clientKey = preferences.get("client_key", null)
        val clientOrg = preferences.get("client_org", null)
        val studyId = preferences.get("study_id", null)

        if (baseUrl != null && clientOrg != null && clientKey != null && studyId != null) {
            onEvent(ConfigEvent.STORED_CONFIGURATION_FOUND)
        } else {
            onEvent(ConfigEvent.STORED_CONFIGURATION_MISSING)
        }
    }

    /**
     * Needs all four values; a null one skips initialization and raises ERROR. Failures return
     * either through onFault or as an exception thrown by initialize itself, and both end in
     * ERROR.
     */
    private fun initializeAxon(baseUrl: String?, clientOrg: String?, clientKey: String?, studyId: String?, preferredLocale: String?) {

        MDLog.d(
            "***",
            "Values for Config: " +
                    "baseUrl: " + baseUrl + "\n" +
                    "clientOrg: " + clientOrg + "\n" +
                    "clientKey: " + clientKey + "\n" +
                    "studyId: " + studyId + "\n" +
                    "preferredLocale: " + preferredLocale
        )

        if (baseUrl != null && clientOrg != null && clientKey != null && studyId != null) {

            val config = AxonConfig.Builder()
                .studyId(studyId)
                .baseUrl(baseUrl)
                .orgName(clientOrg)
                .clientKey(clientKey)
                .build()

            // A null locale leaves the config's locale unset.
            if (preferredLocale != null) {
                config.setPreferredLocale(preferredLocale)
            }

            try {
                axon.initialize(context, config, object : SuccessOrFaultCallback {
                    override fun onFault(fault: Fault) {
                        // Falls back to the fault's own message when no localized text comes back.
                        error.postValue(axon.getLocalizedError(fault, preferences.preferredLocale) ?: fault.message)
                        onEvent(ConfigEvent.ERROR)
                    }

                    override fun onSuccess() {

                        axon.getTaskManager().setIncludeNonSucceededEligibilityAndConsentTasksInResults(true)
                        // The Firebase token request runs on its own, and AXON_INITIALIZED is
                        // raised without waiting for it. Only a success listener is attached, so
                        // the token reaches axon.cortex only when the request succeeds.
                        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                                val newToken: String = instanceIdResult.token
                                axon.cortex.setFCMRegid(newToken)
                            }
                        })
                        onEvent(ConfigEvent.AXON_INITIALIZED)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                error.postValue(e.message)
                onEvent(ConfigEvent.ERROR)
            }
        } else {

            error.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.initial_config_error_retrieving_configuration))
            onEvent(ConfigEvent.ERROR)
        }
    }

    /**
     * The context must be a FlaskApplication, or the cast throws. With no meta-data, an empty
     * Bundle is returned, whose lookups give null, so saveManifestConfig then raises ERROR.
     */
    private fun loadConfigFromManifest(): Bundle {

        val packageManager = (context as FlaskApplication).packageManager
        val config = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return config.metaData ?: Bundle.EMPTY
    }

    /**
     * All four extras must be present; if any is missing, ERROR is raised instead of saving a
     * partial set.
     */
    fun retrieveAndSaveEnvironmentPickerConfig(data: Intent) {

        val baseUrl = data.getStringExtra("BASE_URL_EXTRA")
        val clientKey = data.getStringExtra("CLIENT_KEY_EXTRA")
        val clientOrg = data.getStringExtra("ORGANIZATION_EXTRA")
        val studyId = data.getStringExtra("STUDY_EXTRA")

        if (baseUrl != null && clientKey != null && clientOrg != null && studyId != null) {
            saveEnvironmentConfigurationToPreferences(preferences, baseUrl, clientKey, clientOrg, studyId)
            onEvent(ConfigEvent.STORED_CONFIGURATION_READ_FROM_ENV_PICKER)
        } else {
            error.postValue(
                getLocalizedString(
                    context,
                    preferences.preferredLocale,
                    R.string.initial_config_error_cannot_retrieve_configuration
                )
            )
            onEvent(ConfigEvent.ERROR)
        }
    }

    /**
     * Called for both STUDY_DOWNLOAD and STUDY_DOWNLOAD_LANGUAGE, and each call adds a new source
     * to studyMediator.
     */
    private fun fetchStudyInformation() {
        // get the study object, which is needed to configure this study in the app
        studyMediator.addSource(studyRepository.fetchStudy()) {

            // A result can hold both a study and a fault. Then STUDY_LOADED and ERROR are both
            // posted in the same callback, and ERROR, posted last, is the state that gets applied.
            if (it?.study != null) {
                this@InitialConfigurationViewModel.study = it.study!!
                onEvent(ConfigEvent.STUDY_LOADED)
                message.postValue(
                    getLocalizedString(
                        context,
                        preferences.preferredLocale,
                        R.string.initial_config_event_study_loaded
                    )
                )
            }

            if (it?.fault != null) {
                error.postValue(axon.getLocalizedError(it?.fault, preferences.preferredLocale))
                onEvent(ConfigEvent.ERROR)
            }
        }
    }

    /**
     * Writes the four keys that initialLoad and AXON_INITIALIZATION read back, so the key strings
     * must stay in step with those readers.
     */
    private fun saveEnvironmentConfigurationToPreferences(preferences: PatientAppPreferences,
                                                          baseUrl: String?,
                                                          clientKey: String?,
                                                          clientOrg: String?,
                                                          studyId: String?) {

        preferences.set("base_url", baseUrl)
        preferences.set("client_key", clientKey)
        preferences.set("client_org", clientOrg)
        preferences.set("study_id", studyId)
    }

    private fun saveManifestConfig(preferences: PatientAppPreferences,
                                   manifestBaseUrl: String?,
                                   manifestClientKey: String?,
                                   manifestClientOrg: String?,
                                   manifestStudyId: String?) {

        // Called while in LOAD_CONFIG_FROM_MANIFEST, which STORED_CONFIGURATION_FOUND accepts.
        // Nothing is written unless all four values exist.
        if (manifestBaseUrl != null && manifestClientOrg != null && manifestClientKey != null && manifestStudyId != null) {
            saveEnvironmentConfigurationToPreferences(preferences, manifestBaseUrl, manifestClientKey, manifestClientOrg, manifestStudyId)
            onEvent(ConfigEvent.STORED_CONFIGURATION_FOUND)
        } else {
            error.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.initial_config_error_unable_to_load_config))
            onEvent(ConfigEvent.ERROR)
        }
    }

    /**
     * Always throws, so a call in onEvent ends that event's handling, and the message names the
     * current state and the rejected event. Raised inside a LiveData or Axon callback, the
     * exception propagates out of that callback.
     */
    private fun throwIllegalStateExceptionFor(event: ConfigEvent) {

        throw IllegalStateException(
            getLocalizedString(
                context,
                preferences.preferredLocale,
                R.string.initial_config_event_exeption,
                configState.value,
                event
            )
        )
    }
}
