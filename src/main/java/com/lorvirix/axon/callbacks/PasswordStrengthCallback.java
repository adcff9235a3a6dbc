/*
 * Reports a password check as valid, as invalid with a message and suggestions, or as a Fault.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

public interface PasswordStrengthCallback {
    void isValid();

    void isNotValid(String message, List<String> suggestions);

    void onFault(Fault fault);
}
