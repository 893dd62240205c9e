/*
 * Sends one text message per call and chooses the SIM from the active subscriptions. With two or
 * more, it uses the subscription in slot index 1; otherwise, or when no subscription sits in that
 * slot, it uses the default SmsManager. The message id is attached to a sent-status broadcast, and
 * the boolean result tells the polling service whether to mark the message as sent.
 */
package com.veltanix.erp.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

class SmsSender(private val context: Context) {

    /** True once SmsManager has taken the message; false when sending failed. */
    fun sendSms(phoneNumber: String, message: String, id: String): Boolean {
        try {
            val subscriptionManager =
                context.getSystemService(SubscriptionManager::class.java)

            // Reading the subscription list needs READ_PHONE_STATE; a SecurityException is caught
            // below and reported as false.
            val subscriptions = subscriptionManager.activeSubscriptionInfoList
            android.util.Log.d("SmsSender", "Active subscriptions found: ${subscriptions?.size ?: 0}")
            subscriptions?.forEach {
                android.util.Log.d("SmsSender", "SIM: index=${it.simSlotIndex}, subId=${it.subscriptionId}, label=${it.displayName}")
            }

            val smsManager: SmsManager

            // Slot indexes start at 0, so index 1 is the second slot: with SIMs in slots 0 and 1,
            // the message goes through the slot 1 subscription.
            if (subscriptions != null && subscriptions.size >= 2) {
                val sim2 = subscriptions.firstOrNull { it.simSlotIndex == 1 }

                if (sim2 != null) {
                    android.util.Log.d(
                        "SmsSender",
                        "Using ${sim2.displayName} Slot=${sim2.simSlotIndex} SubId=${sim2.subscriptionId}"
                    )
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(sim2.subscriptionId)
                } else {
                    android.util.Log.e("SmsSender", "SIM in slot 2 not found")
                    smsManager = SmsManager.getDefault()
                }
            } else {
                android.util.Log.w("SmsSender", "SIM 2 not detected. Available SIMs: ${subscriptions?.size ?: 0}")
                smsManager = SmsManager.getDefault()
            }

            // The id's hash is the request code, so different ids get separate PendingIntents,
            // while a repeated id updates the extras of the existing one.
            val sentIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                Intent("SMS_SENT").putExtra("id", id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // No delivery intent is passed; only the sent-status broadcast carries the id.
            smsManager.sendTextMessage(
                phoneNumber,
                null,
                message,
                sentIntent,
                null
            )

            android.util.Log.d("SmsSender", "SMS sent using SIM 2")
            return true

        } catch (e: Exception) {
            // Failures are logged and reported as false, so the caller can leave the SMS pending.
            android.util.Log.e("SmsSender", "Failed to send SMS", e)
            return false
        }
    }
}
