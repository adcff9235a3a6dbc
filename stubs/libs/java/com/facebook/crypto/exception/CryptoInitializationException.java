// Stand-in for Conceal's CryptoInitializationException (Conceal's native code can't load on a JVM): only the members this app calls.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
