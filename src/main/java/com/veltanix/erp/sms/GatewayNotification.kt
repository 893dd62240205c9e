/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.veltanix.erp.sms

class GatewayNotification
