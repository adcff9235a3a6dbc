package com.lorvirix.axon.flask.environmentpicker.base

/**
 * A [SingleLiveEvent] that takes its values from the sources added to it, and hands each value to
 * one observer once.
 */
class SingleMediatorEvent<T> : SingleLiveEvent<T>()
