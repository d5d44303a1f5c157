/*
 * Seals and opens text with AES-GCM under a 256-bit key that the Android Keystore holds under
 * alias; the key never leaves the keystore. The associated data binds each blob to the record it
 * belongs to, so a blob moved to another record, or changed, fails to open. A blob is the version
 * tag, then Base64 of the 12-byte IV followed by the ciphertext and tag.
 */
package org.example.bww.dev.core.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LocalProfileCrypto(private val alias: String = "bww_private_profile_aes_gcm_v1") {
    private val prefix = "v1:"

    /**
     * createKey is true only for the first record of a store; with it false, a missing key throws
     * instead of creating a new one that could never open the records already stored.
     */
    private fun key(createKey: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as SecretKey?)?.let { return it }
        check(createKey) { "Encryption key missing for stored records" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    fun seal(aad: String, text: String, createKey: Boolean): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(createKey))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val sealed = cipher.iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return prefix + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /** Throws when the blob is not ours, was changed, or belongs to other associated data. */
    fun open(aad: String, blob: String): String {
        require(blob.startsWith(prefix)) { "Unknown encrypted format" }
        val sealed = Base64.decode(blob.removePrefix(prefix), Base64.NO_WRAP)
        require(sealed.size > 12 + 16) { "Encrypted record too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
    }
}
