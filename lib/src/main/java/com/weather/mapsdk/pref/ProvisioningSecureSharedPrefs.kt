/*
 * Caches the latest provisioning response JSON in encrypted shared preferences, along with the
 * time it was saved. It returns the response only while that save is younger than a configurable
 * expiry window, and reading a stale response clears it. init must run first, since every other
 * method reads the lateinit preferences field. The same store keeps a write-once identifier under
 * amp_key.
 */
package com.weather.mapsdk.pref

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.GeneralSecurityException

internal object ProvisioningSecureSharedPrefs {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Expiry window in milliseconds; the default 86,400,000 is 24 hours.
     */
    private var cacheExpiryTime: Int = 86_400_000
    private const val FILE_NAME = "ProvisioningSecurePrefs"
    private const val RESPONSE_KEY = "provisioning_response"
    private const val LAST_UPDATE_TIMESTAMP = "last_update_time"
    internal fun setCacheExpiryTime(cacheExpiryTime: Int) {
        this.cacheExpiryTime = cacheExpiryTime
    }

    fun init(context: Context) {
        try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            sharedPreferences = EncryptedSharedPreferences.create(
                FILE_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // If decryption fails, clear the encrypted preferences and recreate them
            context.deleteSharedPreferences(FILE_NAME)
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            sharedPreferences = EncryptedSharedPreferences.create(
                FILE_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    private fun clearProvisioningResponse() {
        val editor = sharedPreferences.edit()
        editor.remove(RESPONSE_KEY)
        editor.apply()
    }

    private fun updateLastUpdateTime() {
        val editor = sharedPreferences.edit()
        editor.putLong(LAST_UPDATE_TIMESTAMP, System.currentTimeMillis())
        editor.apply()
    }

    internal fun saveProvisioningResponse(jsonResponse: String) {
        val editor = sharedPreferences.edit()
        editor.putString(RESPONSE_KEY, jsonResponse)
        editor.apply()
        // The timestamp is stamped after the response, in its own apply, so expiry counts from
        // this save.
        updateLastUpdateTime()
    }

    internal fun saveUniqueIdForAmplitude(key: String) {
        // Writes only when no identifier is stored yet, since an absent one reads as an empty
        // string, so the first key saved is kept.
        if (getUniqueIdForAmplitude().isNullOrEmpty()) {
            sharedPreferences.edit {
                putString("amp_key", key)
            }
        }
    }

    internal fun getProvisioningResponse(): String? {
        val lastUpdateTime = getLastUpdateTime()
        val currentTime = System.currentTimeMillis()

        // Example: saved at 1,000 and read at 86,400,999, the age of 86,399,999 ms is under the
        // default window, so the JSON is returned; a millisecond later it is cleared and null is
        // returned.
        return if (lastUpdateTime != null && (currentTime - lastUpdateTime) < cacheExpiryTime) {
            sharedPreferences.getString(RESPONSE_KEY, null)
        } else {
            clearProvisioningResponse()
            null
        }
    }

    private fun getLastUpdateTime(): Long? {
        // An absent timestamp reads as 0, so the age becomes the whole current epoch time, which
        // exceeds the window and clears the response.
        return sharedPreferences.getLong(LAST_UPDATE_TIMESTAMP, 0)
    }

    internal fun getUniqueIdForAmplitude(): String? {
        return sharedPreferences.getString("amp_key", "")
    }
}
