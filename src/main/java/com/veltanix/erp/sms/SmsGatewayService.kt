/*
 * Runs as a foreground service that polls the gateway at a fixed interval and sends pending SMS
 * from this device. Each start command posts the notification, then restarts a loop on the
 * main-thread Handler. Every tick starts a background thread that records the battery level,
 * fetches pending messages through GatewayApi, sends each with SmsSender and marks only successful
 * sends as sent. The loop's Runnable is kept so it can be removed on restart and in onDestroy.
 */
package com.veltanix.erp.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.veltanix.erp.MainActivity
import com.veltanix.erp.R

class SmsGatewayService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var pollingRunnable: Runnable? = null
    private val CHANNEL_ID = "SMS_GATEWAY_CHANNEL"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Each start, including the one after every settings save, replaces the running loop, so
     * repeated starts never stack loops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createNotification("SMS Gateway is running")
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
        
        startPolling()
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method never reads.
        return START_STICKY
    }

    private fun startPolling() {
        stopPolling()
        val repository = GatewayRepository(this)
        val apiUrl = repository.getApiUrl()
        val apiKey = repository.getApiKey()
        // Settings are read once per start, so changed values only apply after the service is
        // started again.
        val interval = repository.getInterval().toLongOrNull() ?: 30L

        // Without a key the service ends itself and no loop is scheduled.
        if (apiKey.isEmpty()) {
            stopSelf()
            return
        }

        val api = GatewayApi(apiUrl, apiKey)
        val sender = SmsSender(this)

        pollingRunnable = object : Runnable {
            override fun run() {
                // Network and SMS work runs off the main thread; the next tick is scheduled
                // without waiting for this thread to finish.
                Thread {
                    try {
                        // Update battery info locally
                        val battery = getBatteryLevel()
                        // Statistics are written before fetching, so the sync time advances on
                        // every tick even when the fetch fails.
                        repository.updateStats(battery, "Good")

                        // Fetch messages
                        val messages = api.fetchPendingSms()
                        for (msg in messages) {
                            // A failed send is not reported, so the SMS stays pending for the next tick.
                            if (sender.sendSms(msg.number, msg.message, msg.id)) api.updateStatus(msg.id, "sent")
                        }
                    } catch (e: Exception) {
                        // Any exception ends this tick's remaining sends, leaving those messages
                        // pending; the loop goes on because rescheduling happens outside the
                        // thread.
                        e.printStackTrace()
                    }
                }.start()

                // The interval is in seconds: 30 becomes a 30000 ms delay.
                handler.postDelayed(this, interval * 1000)
            }
        }

        // The first tick runs as soon as the main looper reaches it, not after one interval.
        handler.post(pollingRunnable!!)
    }

    private fun getBatteryLevel(): String {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver returns the current sticky battery broadcast without
        // subscribing to later ones.
        val batteryStatus: Intent? = registerReceiver(null, filter)
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // The level is scaled to a percentage: level 45 on scale 50 gives 90%.
        return ((level * 100 / scale.toFloat()).toInt()).toString() + "%"
    }

    private fun stopPolling() {
        pollingRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onDestroy() {
        stopPolling()
        super.onDestroy()
    }

    private fun createNotification(content: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Trust ERP SMS Gateway")
            .setContentText(content)
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * The channel must exist before startForeground on Android 8 and later; low importance means
     * the notification makes no sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "SMS Gateway Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
