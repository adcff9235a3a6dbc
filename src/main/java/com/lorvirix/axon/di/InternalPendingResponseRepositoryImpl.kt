/*
 * Subclasses PendingResponseRepositoryImpl with no added behavior, passing the context and session
 * info through unchanged.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.PendingResponseRepositoryImpl

class InternalPendingResponseRepositoryImpl(context: Context
                                       , sessionInfo: AxonSessionInfo)
    : PendingResponseRepositoryImpl(context
                                         , sessionInfo)
