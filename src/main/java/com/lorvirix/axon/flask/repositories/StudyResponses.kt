/*
 * Result holders that pair a value with a Fault. Where a class has secondary constructors, each
 * sets exactly one and leaves the other null. GetResourcesResponse instead carries a success flag
 * and defaults its error to null.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault

class GetStudyResponse(val study: Study?, val fault: Fault?) {
    constructor(study: Study) : this(study, null)
    constructor(fault: Fault) : this(null, fault)
}

class GetRequireInviteResponse(val requireInvite: Boolean?, val fault: Fault?)

class StudyResponse<T>(val value: T?, val fault: Fault?) {
    constructor(value: T) : this(value, null)
    constructor(fault: Fault) : this(null, fault)
}

class GetConsentDocumentsResponse(val documents: List<SignedConsentInfo>?, val fault: Fault?)

class GetResourcesResponse(val success: Boolean, val resources: List<Resource>?, val error: Fault? = null)
