package com.veltanix.erp

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun data(vararg fields: Pair<String, String>) =
        RemoteMessage.Builder("erp").apply { fields.forEach { (key, value) -> addData(key, value) } }.build()

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private val Notification.link get() = shadowOf(contentIntent).savedIntent.getStringExtra("link")

    @Test
    fun aNewTokenStaysPendingUntilCleared() {
        service.onNewToken(" token-1 ")
        assertEquals("token-1", MyFirebaseMessagingService.getPendingToken(app))

        service.onNewToken("  ")
        assertEquals("token-1", MyFirebaseMessagingService.getPendingToken(app))

        MyFirebaseMessagingService.clearPendingToken(app)
        assertEquals("", MyFirebaseMessagingService.getPendingToken(app))
    }

    @Test
    fun aMessagePostsANotificationThatOpensItsLink() {
        service.onMessageReceived(data("title" to "Invoice", "body" to "Invoice 7 is due", "link" to "https://erp.example/invoice/7"))

        val notification = notifications().single()
        assertEquals("FCM_NOTIFY_CHANNEL", notification.channelId)
        assertEquals("Invoice", notification.title)
        assertEquals("Invoice 7 is due", notification.text)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("https://erp.example/invoice/7", notification.link)
    }

    @Test
    fun theNotificationPartWinsOverTheData() {
        val message = Bundle()
        message.putString("gcm.n.e", "1")
        message.putString("gcm.n.title", "Payment")
        message.putString("gcm.n.body", "Payment received")
        message.putString("title", "Data title")
        message.putString("body", "Data body")

        service.onMessageReceived(RemoteMessage(message))

        val notification = notifications().single()
        assertEquals("Payment", notification.title)
        assertEquals("Payment received", notification.text)
    }

    @Test
    fun aBodyAloneShowsUnderTheAppName() {
        service.onMessageReceived(data("body" to "Stock is low"))

        val notification = notifications().single()
        assertEquals("Trust ERP", notification.title)
        assertEquals("Stock is low", notification.text)
    }

    @Test
    fun eachNotificationKeepsItsOwnLink() {
        service.onMessageReceived(data("title" to "First", "body" to "1", "link" to "https://erp.example/1"))
        SystemClock.sleep(1)
        service.onMessageReceived(data("title" to "Second", "body" to "2", "link" to "https://erp.example/2"))

        val byTitle = notifications().associateBy { it.title }
        assertEquals("https://erp.example/1", byTitle.getValue("First").link)
        assertEquals("https://erp.example/2", byTitle.getValue("Second").link)
    }
}
