package com.lorvirix.axon.di

import org.koin.dsl.module

/**
 * The SDK's Koin module; it needs the Cortex module and an Android context beside it.
 */
val axonModule = module(moduleDeclaration = AxonModuleBlock)
