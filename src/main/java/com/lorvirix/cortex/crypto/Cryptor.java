/*
 * Writes byte arrays to files through a Conceal cipher stream and reads them back. The key comes
 * from a Keychain that callers fill with the server's secret. The one Keychain is shared by the
 * Crypto instance and by getKeychain(), so setEncryptKey must run before any save or decrypt;
 * until then getCipherKey throws KeyChainException. Both directions use the file's name as the
 * Conceal entity.
 */
package com.lorvirix.cortex.crypto;

import android.content.Context;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encrypts the cached files with Conceal under the key the server hands out at login
 * ({"key":{"secret","fingerprint"}}); each file's name is its Conceal entity.
 */
public class Cryptor {

    /**
     * Initialised before crypto, because the Crypto on the next line is built around this same
     * instance; key changes made later through getKeychain() reach it.
     */
    private final Keychain keychain = new Keychain();
    private final Crypto crypto = AndroidConceal.get().createDefaultCrypto(keychain);

    public Cryptor(Context context) {
    }

    public Keychain getKeychain() {
        return keychain;
    }

    /**
     * Resources close in reverse order, so the cipher stream is closed and finishes its output
     * before the file stream underneath it; any IOException surfaces as
     * CryptoInitializationException.
     */
    public void saveEncryptedData(byte[] data, File file) throws CryptoInitializationException, KeyChainException {
        try (OutputStream fileOut = new FileOutputStream(file);
             OutputStream out = crypto.getCipherOutputStream(fileOut, Entity.create(file.getName()))) {
            out.write(data);
        } catch (IOException e) {
            throw new CryptoInitializationException(e);
        }
    }

    /**
     * The file must keep the name it was saved under, since that name is the entity on both sides;
     * the plaintext is read until -1 in chunks of at most 4096 bytes and is held whole in memory.
     */
    public byte[] decryptFile(File file) throws CryptoInitializationException, KeyChainException {
        try (InputStream fileIn = new FileInputStream(file);
             InputStream in = crypto.getCipherInputStream(fileIn, Entity.create(file.getName()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new CryptoInitializationException(e);
        }
    }

    /**
     * Holds the server's secret and its fingerprint; the cipher key is the secret's SHA-256.
     */
    public static class Keychain implements KeyChain {
        private String encryptKey;
        private String encryptFingerprint;

        public synchronized String getEncryptKey() {
            return encryptKey;
        }

        public synchronized void setEncryptKey(String encryptKey) {
            this.encryptKey = encryptKey;
        }

        public synchronized String getEncryptFingerprint() {
            return encryptFingerprint;
        }

        public synchronized void setEncryptFingerprint(String encryptFingerprint) {
            this.encryptFingerprint = encryptFingerprint;
        }

        /**
         * Gives the SHA-256 of the secret's UTF-8 bytes, so the key is 32 bytes whatever the
         * secret's length; with no secret set it throws KeyChainException, and synchronization
         * keeps it from interleaving with setEncryptKey.
         */
        @Override
        public synchronized byte[] getCipherKey() throws KeyChainException {
            if (encryptKey == null) {
                throw new KeyChainException();
            }
            try {
                return MessageDigest.getInstance("SHA-256").digest(encryptKey.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
