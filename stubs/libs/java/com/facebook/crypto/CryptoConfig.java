// Stand-in for Conceal's CryptoConfig (Conceal's native code can't load on a JVM): only the members this app calls.
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_256(32);

    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
