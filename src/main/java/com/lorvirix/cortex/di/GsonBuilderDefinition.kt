package com.lorvirix.cortex.di

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonBuilderDefinition : Function2<Scope, DefinitionParameters, GsonBuilder> {
    /**
     * Facets and uploads (inside a FilePropertyValue) are read by their own JSON constructors, which
     * know the server's ids, numbered states and the upload's "path".
     */
    override fun invoke(scope: Scope, data: DefinitionParameters): GsonBuilder = GsonBuilder()
        .registerTypeAdapter(Facet::class.java, JsonDeserializer { json, _, _ -> Facet(json.asJsonObject, scope.get<CortexParser>()) })
        .registerTypeAdapter(FileUpload::class.java, JsonDeserializer { json, _, _ -> FileUpload.deserializedFileUpload(json.asJsonObject) })
}
