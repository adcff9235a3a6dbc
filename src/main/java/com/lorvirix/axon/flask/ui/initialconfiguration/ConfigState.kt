package com.lorvirix.axon.flask.ui.initialconfiguration

/**
 * Steps of the configuration flow. The fragment opens a screen only for ENV_PICKER,
 * ACCOUNT_VERIFICATION, WELCOME_SCREEN, MANUALLY_PREFERRED_LOCALE and the two CONFIGURATION_DONE
 * states. If the env picker returns neither OK nor 2, the flow goes back to INITIAL_LOAD.
 */
enum class ConfigState {
    //nothing has happened yet. We are waiting to receive the created event to start the flow, when savedInstanceState is ready
    INITIAL_LOAD,

    //Try to find a stored config or a manifest with initial values
    LOAD_CONFIG_FROM_MANIFEST,

    //open the env picker activity
    ENV_PICKER,

    //initialize axon with the url and key or stored values
    AXON_INITIALIZATION,

    //load study from sdk
    STUDY_DOWNLOAD,

    //download and save locale and bundles
    STUDY_DOWNLOAD_LANGUAGE,

    //Open language activity after getting a list of locales
    CHOOSE_PREFERRED_LOCALE,

    //Open language activity after tapping on the globe icon
    MANUALLY_PREFERRED_LOCALE,

    //locale downloaded if needed and saved and study configured
    STUDY_CONFIGURATION,

    //open the verification activity and wait for results
    ACCOUNT_VERIFICATION,

    //download static files with the prefixes that are of interest for this screen
    PUBLIC_IMAGES_DOWNLOAD,

    //Open the welcome activity
    WELCOME_SCREEN,

    //Wait for the configuration to be done to open the main activity
    CONFIGURATION_DONE_JOIN_STUDY,

    //Wait for the configuration to be done to open the login activity
    CONFIGURATION_DONE_LOGIN,

    //something has gone wrong and the process cant be completed
    ERROR
}
