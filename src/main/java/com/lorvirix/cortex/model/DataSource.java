package com.lorvirix.cortex.model;

/**
 * Where a loaded piece of data came from.
 */
public enum DataSource {
    Cache, None, Remote
}
