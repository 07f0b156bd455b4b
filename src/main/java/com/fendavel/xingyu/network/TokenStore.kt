/*
 * Keeps the login token, phone number and agreement time in one private preferences file, each
 * encrypted with an AES-GCM key held in the Android Keystore. Per-key notification flags share
 * that file as plain booleans. Writes pass through localPut and reads through localGet, which also
 * upgrades old plaintext values to ciphertext.
 */
package com.fendavel.xingyu.network

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object TokenStore {
    private const val PREFS = "astrolux_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_PHONE = "phone"
    private const val KEY_AGREED = "agreed_at"
    private const val KEY_ALIAS = "xingyu_token_master_key"

    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Opens the same file as prefs, so keys written through either accessor are visible to both.
     */
    fun chatPrefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(c: Context, token: String, phone: String) {
        prefs(c).edit().apply {
            localPut(KEY_TOKEN, token)
            localPut(KEY_PHONE, phone)
            apply()
        }
    }

    fun token(c: Context): String? = localGet(c, KEY_TOKEN)
    fun phone(c: Context): String? = localGet(c, KEY_PHONE)

    fun agreedAt(c: Context): String? = localGet(c, KEY_AGREED)

    fun markAgreed(c: Context) {
        prefs(c).edit().apply {
            localPut(KEY_AGREED, System.currentTimeMillis().toString())
            apply()
        }
    }

    fun savePhone(c: Context, phone: String) {
        prefs(c).edit().apply { localPut(KEY_PHONE, phone); apply() }
    }

    /**
     * Removes only the token; phone, agreement time and notified flags stay stored.
     */
    fun clear(c: Context) {
        prefs(c).edit().remove(KEY_TOKEN).apply()
    }

    // Per-key "already notified" flags
    fun markNotified(c: Context, key: String) {
        prefs(c).edit().putBoolean("notified_$key", true).apply()
    }

    fun isNotified(c: Context, key: String): Boolean =
        prefs(c).getBoolean("notified_$key", false)

    // Encryption logic
    private fun SharedPreferences.Editor.localPut(key: String, value: String) {
        // If encryption throws, the key is removed rather than written as plaintext.
        runCatching { putString(key, encrypt(value)) }.onFailure { remove(key) }
    }

    /**
     * Returns null for a missing key or for undecryptable text containing ':'; any other stored
     * value is treated as old plaintext and re-encrypted, so "abc" is returned and then stored as
     * ciphertext.
     */
    private fun localGet(c: Context, key: String): String? {
        val stored = prefs(c).getString(key, null) ?: return null
        try {
            return decrypt(stored)
        } catch (_: Throwable) { /* fallback below */ }
        // A value containing ':' is unreadable ciphertext, not plaintext
        if (stored.contains(':')) return null
        // Compatible with old plaintext data: return the original value and attempt to upgrade to ciphertext for next time
        runCatching { prefs(c).edit().putString(key, encrypt(stored)).apply() }
        return stored
    }

    /**
     * The Keystore is first touched on the first encrypt or decrypt, and that key then serves
     * every later call.
     */
    private val masterKey: SecretKey by lazy { loadOrCreateMasterKey() }

    private fun loadOrCreateMasterKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reusing the key under the alias keeps earlier ciphertext readable across restarts.
        val existing = ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return kg.generateKey()
    }

    /**
     * The IV comes from the cipher on init; the output is the Base64 IV, ':', then the Base64
     * ciphertext with its GCM tag appended.
     */
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, masterKey)
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        return "${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(ct, Base64.NO_WRAP)}"
    }

    private fun decrypt(data: String): String {
        val sep = data.indexOf(':')
        // A missing ':' or an empty IV part throws here, and localGet catches it.
        require(sep > 0) { "bad format" }
        val iv = Base64.decode(data.substring(0, sep), Base64.NO_WRAP)
        val ct = Base64.decode(data.substring(sep + 1), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal checks the 128-bit tag, so an altered value throws instead of decoding to wrong
        // text.
        cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }
}
