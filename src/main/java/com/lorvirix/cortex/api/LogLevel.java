package com.lorvirix.cortex.api;

/**
 * How much of each request the API client logs; mapped onto Retrofit's levels.
 */
public enum LogLevel {
    NONE, BASIC, HEADERS, HEADERS_AND_ARGS, FULL
}
