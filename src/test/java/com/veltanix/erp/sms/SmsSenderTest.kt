package com.veltanix.erp.sms

import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The default SmsManager is one object for the whole run, and its shadow keeps the last SMS. */
    @Before
    fun clearLastSms() = shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()

    private fun activeSims(vararg slotToId: Pair<Int, Int>) =
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            *slotToId.map { (slot, id) -> SubscriptionInfoBuilder.newBuilder().setSimSlotIndex(slot).setId(id).buildSubscriptionInfo() }
                .toTypedArray()
        )

    @Test
    fun twoSimsSendThroughTheOneInSlotIndexOne() {
        activeSims(0 to 4, 1 to 7)

        SmsSender(app).sendSms("+15550001", "Invoice 1 is due", "12")

        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).lastSentTextMessageParams
        assertEquals("+15550001", sent.destinationAddress)
        assertEquals("Invoice 1 is due", sent.text)
        assertEquals("12", shadowOf(sent.sentIntent).savedIntent.getStringExtra("id"))
        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
    }

    @Test
    fun oneSimSendsThroughTheDefault() {
        activeSims(1 to 9)

        SmsSender(app).sendSms("+15550001", "Invoice 1 is due", "12")

        assertEquals("+15550001", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(9)).lastSentTextMessageParams)
    }
}
