/*
 * Lets the user enter the gateway URL, key and polling interval, start or stop the polling
 * service, and see its status with the last battery, signal and sync time. onCreate binds every
 * view before loading saved values, refreshing status and statistics, and requesting missing SMS
 * and phone-state permissions. Save writes the settings through GatewayRepository before starting
 * SmsGatewayService, because the service reads them when it starts polling; Stop halts the service
 * and clears the enabled flag. Status comes from the system's running-service list and statistics
 * from the preferences the service writes, so onResume refreshes both.
 */
package com.veltanix.erp.sms

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.veltanix.erp.R

class GatewaySettingsActivity : AppCompatActivity() {

    private lateinit var repository: GatewayRepository
    private lateinit var etApiUrl: EditText
    private lateinit var etApiKey: EditText
    private lateinit var etInterval: EditText
    private lateinit var btnSave: Button
    private lateinit var btnStop: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvBattery: TextView
    private lateinit var tvSignal: TextView
    private lateinit var tvLastSync: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_settings)

        repository = GatewayRepository(this)

        etApiUrl = findViewById(R.id.etApiUrl)
        etApiKey = findViewById(R.id.etApiKey)
        etInterval = findViewById(R.id.etInterval)
        btnSave = findViewById(R.id.btnSave)
        btnStop = findViewById(R.id.btnStop)
        tvStatus = findViewById(R.id.tvStatus)
        tvBattery = findViewById(R.id.tvBattery)
        tvSignal = findViewById(R.id.tvSignal)
        tvLastSync = findViewById(R.id.tvLastSync)

        // Views must be bound first: the lateinit fields throw if loadSettings or the refresh
        // calls reach them earlier.
        loadSettings()
        updateStatusText()
        updateStatsUI()
        checkPermissions()

        // Order matters: the service reads the key and interval only when polling starts, so
        // saving first makes it use the new values; with an empty key it stops itself at once.
        btnSave.setOnClickListener { 
            saveSettings()
            // Explicitly start the service after saving
            startGatewayService()
            // Wait a bit for service to start and update UI
            btnSave.postDelayed({
                updateStatusText()
                updateStatsUI()
            }, 500)
        }

        // Stopping clears only the enabled flag; the statistics shown stay as the service last
        // wrote them.
        btnStop.setOnClickListener { 
            stopGatewayService()
            updateStatusText()
            updateStatsUI()
        }
    }

    override fun onResume() {
        super.onResume()
        updateStatusText()
        updateStatsUI()
    }

    private fun loadSettings() {
        etApiUrl.setText(repository.getApiUrl())
        etApiKey.setText(repository.getApiKey())
        etInterval.setText(repository.getInterval())
    }

    private fun saveSettings() {
        repository.saveSettings(
            etApiUrl.text.toString(),
            etApiKey.text.toString(),
            etInterval.text.toString()
        )
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
    }

    /**
     * On Android 8 and later the service must be started as a foreground service, and
     * SmsGatewayService meets that by calling startForeground in onStartCommand.
     */
    private fun startGatewayService() {
        val intent = Intent(this, SmsGatewayService::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * The enabled flag stays false until the next save, which sets it back to true.
     */
    private fun stopGatewayService() {
        val intent = Intent(this, SmsGatewayService::class.java)
        stopService(intent)
        repository.setEnabled(false)
    }

    private fun updateStatusText() {
        val isRunning = isServiceRunning(SmsGatewayService::class.java)
        if (isRunning) {
            tvStatus.text = "Status: Running"
            tvStatus.setTextColor(android.graphics.Color.GREEN)
        } else {
            tvStatus.text = "Status: Stopped"
            tvStatus.setTextColor(android.graphics.Color.RED)
        }
    }

    /**
     * A sync time of 0, the repository default, means the service has never written statistics;
     * otherwise the millisecond timestamp is shown as year-month-day and 24-hour time in the
     * device's locale.
     */
    private fun updateStatsUI() {
        tvBattery.text = "Battery : ${repository.getLastBattery()}"
        tvSignal.text = "Signal : ${repository.getLastSignal()}"
        val lastSync = repository.getLastSyncTime()
        if (lastSync == 0L) {
            tvLastSync.text = "Last Sync : Never"
        } else {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            tvLastSync.text = "Last Sync : ${sdf.format(java.util.Date(lastSync))}"
        }
    }

    /**
     * Only permissions not yet granted are requested, together in one dialog with request code
     * 101; when both are already granted no dialog appears.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE
        )
        val listPermissionsNeeded = mutableListOf<String>()
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p)
            }
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), 101)
        }
    }

    /**
     * Matches on the fully qualified class name; Integer.MAX_VALUE puts no limit on how many
     * running services are returned.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
