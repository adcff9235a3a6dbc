package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account

/**
 * Class used for wrapping response from the request used for authenticating user
 * and fetching logged in account.
 */
class LoginResponse(val account: Account?, val fault: Fault?) {
    /**
     * The secondary constructors set either the account or the fault, never both.
     */
    constructor(account: Account?) : this(account, null)
    constructor(fault: Fault) : this(null, fault)
}
