package com.lorvirix.axon.flask.ui.initialconfiguration

/**
 * Inputs to the configuration flow. The fragment sends ACCOUNT_VERIFIED or ACCOUNT_NOT_VERIFIED
 * from the verification result. The activity sends INVITATION_TOKEN_RECEIVED only after it has
 * stored a token from a new link.
 */
enum class ConfigEvent {
    //initial event
    INIT,

    //if there is a pre-existing config, read it
    STORED_CONFIGURATION_FOUND,

    //no pre-existing config was found
    STORED_CONFIGURATION_MISSING,

    //config received from the env picker
    STORED_CONFIGURATION_READ_FROM_ENV_PICKER,

    //study has been loaded
    STUDY_LOADED,

    //if study not configured, show the language selector
    LOCALE_UNDEFINED,

    //received list of available locales
    LOCALE_AVAILABLE,

    //this will run after a locale is saved
    STUDY_CONFIGURED,

    //came back from verification screen successfully
    ACCOUNT_VERIFIED,

    //back button was pressed in verification screen
    ACCOUNT_NOT_VERIFIED,

    //called after downloading public images
    PUBLIC_IMAGES_DOWNLOADED,

    //Called from welcome screen
    JOIN_STUDY,

    //Called from welcome screen
    LOGIN,

    //Called when an error occurred
    ERROR,

    //Called when Axon sdk has been initialized properly
    AXON_INITIALIZED,

    //Called when a new invitation token has been received
    INVITATION_TOKEN_RECEIVED
}
