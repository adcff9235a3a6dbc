// Stand-in for Conceal's KeyChain (Conceal's native code can't load on a JVM): the key a Crypto encrypts with.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;
}
