/*
 * Result holding a success flag and an optional Fault; the Fault constructor always sets success
 * to false.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

class SuccessFaultResponse (val success: Boolean, val fault: Fault?) {
    constructor(success: Boolean) : this(success, null)
    constructor(fault: Fault?) : this(false, fault)
}
