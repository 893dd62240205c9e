package com.veltanix.erp.sms

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.widget.Button
import android.widget.TextView
import com.veltanix.erp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GatewaySettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(GatewaySettingsActivity::class.java).setup().get()

    private fun GatewaySettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun opensWithTheDefaultsAndAsksForPermissions() {
        val activity = open()

        assertNotNull(activity.supportActionBar)
        assertEquals("https://gateway.example/adv_proj", activity.text(R.id.etApiUrl))
        assertEquals("", activity.text(R.id.etApiKey))
        assertEquals("30", activity.text(R.id.etInterval))
        assertEquals("Status: Stopped", activity.text(R.id.tvStatus))
        assertEquals("Battery : --", activity.text(R.id.tvBattery))
        assertEquals("Last Sync : Never", activity.text(R.id.tvLastSync))
        assertEquals(
            listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun saveStoresTheSettingsAndStartsTheService() {
        val activity = open()
        activity.findViewById<TextView>(R.id.etApiKey).text = "key-1"
        activity.findViewById<TextView>(R.id.etInterval).text = "soon"

        activity.findViewById<Button>(R.id.btnSave).performClick()

        val repository = GatewayRepository(app)
        assertEquals("key-1", repository.getApiKey())
        assertEquals("30", repository.getInterval())
        assertTrue(repository.isEnabled())
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun stopStopsTheServiceAndClearsEnabled() {
        GatewayRepository(app).saveSettings("https://erp.example", "key-1", "30")
        val activity = open()

        activity.findViewById<Button>(R.id.btnStop).performClick()

        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(GatewayRepository(app).isEnabled())
    }

    @Test
    fun showsARunningServiceAndTheStatsItStored() {
        GatewayRepository(app).updateStats("45%", "Good")
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, SmsGatewayService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))

        val activity = open()

        assertEquals("Status: Running", activity.text(R.id.tvStatus))
        assertEquals("Battery : 45%", activity.text(R.id.tvBattery))
        assertEquals("Signal : Good", activity.text(R.id.tvSignal))
        assertNotEquals("Last Sync : Never", activity.text(R.id.tvLastSync))
    }
}
