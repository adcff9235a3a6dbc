package com.lorvirix.axon.flask.repositories

/**
 * Wrapper used for communication between lower-level callback objects and live data observers
 */
class Response<S, F>(val data: S?, val fault: F?)
