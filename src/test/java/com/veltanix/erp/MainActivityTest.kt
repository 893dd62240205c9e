package com.veltanix.erp

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.veltanix.erp.sms.GatewayRepository
import com.veltanix.erp.sms.GatewaySettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.loadedUrl() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun launcherShowsTheSavedBaseUrlAndOpensSettings() {
        GatewayRepository(app).saveSettings("https://erp.example/web", "", "30")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("https://erp.example/web", activity.loadedUrl())

        activity.findViewById<View>(R.id.fabSettings).performClick()
        assertEquals(GatewaySettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadsTheLinkItOpensWithAndEachNewOne() {
        val open = Intent(app, MainActivity::class.java).putExtra("link", "https://erp.example/invoice/7")
        val controller = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertEquals("https://erp.example/invoice/7", controller.get().loadedUrl())

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("link", "https://erp.example/invoice/8"))
        assertEquals("https://erp.example/invoice/8", controller.get().loadedUrl())
    }
}
