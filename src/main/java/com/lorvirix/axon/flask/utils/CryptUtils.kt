/*
 * Encrypts and decrypts strings with a Conceal crypto object, built on first use with a 256-bit
 * key chain backed by shared preferences. The Application for that key chain is resolved from
 * Koin. Every call uses the same entity, and decryption needs the entity that was used to encrypt.
 * Ciphertext travels as Base64 without line breaks, and decryptString expects that same form.
 */
package com.lorvirix.axon.flask.utils

import android.app.Application
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.util.Base64
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import org.koin.core.KoinComponent
import org.koin.core.get
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Encrypts the stored password for fingerprint login, with a key kept in the app's own storage.
 */
object CryptUtils : KoinComponent {

    private val crypto by lazy {
        // Built on first use, so Koin must already be started before the first encrypt or decrypt
        // call.
        AndroidConceal.get().createDefaultCrypto(SharedPrefsBackedKeyChain(get<Application>(), CryptoConfig.KEY_256))
    }
    private val entity = Entity.create("user_password")

    fun isFingerprintSensorAvailable(context: Context): Boolean {
        val manager = context.getSystemService(FingerprintManager::class.java)
        // False when the service is absent, the hardware isn't detected, or no fingerprint is
        // enrolled.
        return manager != null && manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }

    fun encryptString(value: String): String {
        val out = ByteArrayOutputStream()
        // Closing the cipher stream through use completes the output before out is read.
        // toByteArray and String(bytes) both use UTF-8, so non-ASCII text round-trips.
        crypto.getCipherOutputStream(out, entity).use { it.write(value.toByteArray()) }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun decryptString(value: String): String =
        crypto.getCipherInputStream(ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)), entity)
            .use { String(it.readBytes()) }
}
