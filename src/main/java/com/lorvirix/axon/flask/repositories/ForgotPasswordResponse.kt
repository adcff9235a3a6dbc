/*
 * Password-reset result holding a success flag and an optional Fault; building it from a Fault
 * means failure.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

class ForgotPasswordResponse(val success: Boolean, val fault: Fault? = null) {
    constructor(success: Boolean) : this(success, null)
    constructor(fault: Fault) : this(false, fault)
}
