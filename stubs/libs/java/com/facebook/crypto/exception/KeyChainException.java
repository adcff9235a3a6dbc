// Stand-in for Conceal's KeyChainException (Conceal's native code can't load on a JVM): only the members this app calls.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
}
