/*
 * Stores string values in private preferences, each encrypted with one AES-GCM key kept in the
 * Android Keystore. Each entry is saved as the Base64 IV and the Base64 ciphertext joined by a
 * colon. Entries that cannot be decrypted are deleted on read.
 */
package com.renvoro.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class SecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("animes-session", Context.MODE_PRIVATE)

    /**
     * The key is looked up under a fixed alias, and it is generated only on the first call when it
     * is missing.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "animes_session_v1"
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun put(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates one during init; it is read back through
        // cipher.iv before doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        prefs.edit()
            .putString(name, "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)}")
            .apply()
    }

    fun get(name: String): String? = try {
        val parts = prefs.getString(name, null)?.split(":")
        // Base64 never contains a colon, so a valid entry splits into exactly two parts.
        if (parts == null || parts.size != 2) null else Cipher.getInstance("AES/GCM/NoPadding").run {
            // 128 is the GCM tag length in bits; a tampered value or a lost key makes doFinal
            // throw.
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
            String(doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
        }
    } catch (_: Exception) {
        // Any failure removes the entry, so the same bad value is never decrypted again.
        prefs.edit().remove(name).apply()
        null
    }

    fun remove(name: String) = prefs.edit().remove(name).apply()
    /**
     * Clears only the stored entries; the Keystore key stays.
     */
    fun clear() = prefs.edit().clear().apply()
    fun loggedIn(): Boolean = !get("token").isNullOrBlank()
}
