/*
 * Bundles an id, number and message into one read-only value.
 */
package com.veltanix.erp.sms

/**
 * Equality compares all three fields.
 */
data class SmsTask(val id: String, val number: String, val message: String)
