/*
 * Supplies the SampleUploader singleton as a GFitSampleUploader that takes no constructor
 * arguments, so resolving it pulls nothing else from the scope.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.uploader.gfituploader.GFitSampleUploader

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SampleUploaderDefinition : Function2<Scope, DefinitionParameters, GFitSampleUploader> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GFitSampleUploader = GFitSampleUploader()
}
