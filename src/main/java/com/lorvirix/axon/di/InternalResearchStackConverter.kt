/*
 * Subclasses ResearchStackConverter, forwarding only the context.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.model.researchstack.ResearchStackConverter

class InternalResearchStackConverter(context: Context)
    : ResearchStackConverter(context)
