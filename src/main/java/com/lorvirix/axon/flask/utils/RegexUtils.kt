package com.lorvirix.axon.flask.utils

/**
 * Regular expressions shared by the app's screens; bound in the app module.
 */
class RegexUtils
