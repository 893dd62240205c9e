/*
 * Stores the gateway's connection settings and last-poll statistics in a private SharedPreferences
 * file. The settings screen writes the settings and reads the statistics, while the polling
 * service reads the settings and writes the statistics on every tick. Each getter falls back on a
 * default when its key is absent.
 */
package com.veltanix.erp.sms

import android.content.Context
import android.content.SharedPreferences

class GatewayRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("sms_gateway", Context.MODE_PRIVATE)

    fun getApiUrl(): String = prefs.getString("base_url", "https://gateway.example/adv_proj") ?: ""
    fun getApiKey(): String = prefs.getString("api_key", "") ?: ""
    fun getDeviceName(): String = prefs.getString("device_name", "Office Android") ?: ""
    /**
     * The interval is stored as an Int but returned as text so it can fill the settings field
     * directly; it is 30 seconds when never saved.
     */
    fun getInterval(): String = prefs.getInt("interval", 30).toString()

    fun isEnabled(): Boolean = prefs.getBoolean("enabled", false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("enabled", enabled).commit()
    }

    /**
     * Saving always re-enables the gateway and commits synchronously, so a service started right
     * afterwards reads the new values; a non-numeric interval such as "abc" is stored as 30.
     */
    fun saveSettings(apiUrl: String, apiKey: String, interval: String) {
        val success = prefs.edit()
            .putString("base_url", apiUrl)
            .putString("api_key", apiKey)
            .putInt("interval", interval.toIntOrNull() ?: 30)
            .putBoolean("enabled", true)
            .commit()
        android.util.Log.d("GatewayRepository", "Settings saved: $success")
    }

    /**
     * Written with apply, so the write finishes asynchronously; the sync time recorded is the
     * moment of this call.
     */
    fun updateStats(battery: String, signal: String) {
        prefs.edit()
            .putString("last_battery", battery)
            .putString("last_signal", signal)
            .putLong("last_sync_time", System.currentTimeMillis())
            .apply()
    }

    fun getLastBattery(): String = prefs.getString("last_battery", "--") ?: "--"
    fun getLastSignal(): String = prefs.getString("last_signal", "--") ?: "--"
    fun getLastSyncTime(): Long = prefs.getLong("last_sync_time", 0)
}
