package com.veltanix.erp.sms

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Looper
import android.telephony.SmsManager
import android.widget.Button
import android.widget.TextView
import com.veltanix.erp.R
import gateway.GatewayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val stub = GatewayStub(0, "key-1")
    private val url = "http://127.0.0.1:${stub.port()}/adv_proj"
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** The default SmsManager is one object for the whole run, and its shadow keeps the last SMS. */
    @Before
    fun clearLastSms() = shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()

    @After
    fun stopStub() = stub.stop()

    /** The polling worker runs on a thread of its own: up to 10 s, counted in sleeps, as Robolectric runs the clock. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun start(intent: Intent = Intent(app, SmsGatewayService::class.java)) =
        Robolectric.buildService(SmsGatewayService::class.java, intent).create().startCommand(0, 1).get()
            .also { mainLooper.idle() }

    @Test
    fun savedSettingsSendTheQueuedSmsAndReportThemSent() {
        val first = stub.queue("+15550001", "Invoice 1 is due")
        val second = stub.queue("+15550002", "Invoice 2 is due")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val settings = Robolectric.buildActivity(GatewaySettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.etApiUrl).text = url
        settings.findViewById<TextView>(R.id.etApiKey).text = "key-1"
        settings.findViewById<Button>(R.id.btnSave).performClick()

        val service = start(shadowOf(app).nextStartedService)

        waitFor { stub.reports() == mapOf(first to "sent", second to "sent") }
        val last = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+15550002", last.destinationAddress)
        assertEquals("Invoice 2 is due", last.text)
        assertEquals("45%", GatewayRepository(app).getLastBattery())
        assertNotEquals(0L, GatewayRepository(app).getLastSyncTime())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        assertEquals("Trust ERP SMS Gateway", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
    }

    @Test
    fun anSmsThatFailsToSendStaysPendingAndTheNextOneIsSent() {
        stub.queue("", "Invoice 1 is due")
        val second = stub.queue("+15550002", "Invoice 2 is due")
        GatewayRepository(app).saveSettings(url, "key-1", "30")

        start()

        waitFor { stub.reports().isNotEmpty() }
        assertEquals(mapOf(second to "sent"), stub.reports())
        assertEquals("+15550002", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
    }

    @Test
    fun withoutAKeyTheServiceStopsItselfAndFetchesNothing() {
        stub.queue("+15550001", "Invoice 1 is due")
        GatewayRepository(app).saveSettings(url, "", "30")

        val service = start()

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(mainLooper.isIdle)
        assertEquals(Duration.ZERO, mainLooper.nextScheduledTaskTime)
        assertEquals(0L, GatewayRepository(app).getLastSyncTime())
    }

    @Test
    fun withAWrongKeyNothingIsSentAndTheServiceGoesOn() {
        stub.queue("+15550001", "Invoice 1 is due")
        GatewayRepository(app).saveSettings(url, "key-2", "30")

        val service = start()
        waitFor { GatewayRepository(app).getLastSyncTime() != 0L }
        val firstSync = GatewayRepository(app).getLastSyncTime()
        mainLooper.idleFor(Duration.ofSeconds(30))
        waitFor { GatewayRepository(app).getLastSyncTime() != firstSync }

        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
        assertTrue(stub.reports().isEmpty())
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
