package com.veltanix.erp.sms

import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks over HTTP to the ERP's SMS gateway at the base URL that the settings hold. The key goes
 * with each request; the paths are listed at the top of stubs/gateway/GatewayStub.java.
 */
class GatewayApi(private val baseUrl: String, private val apiKey: String) {

    /** The queued SMS that the server has not had a status for yet. */
    fun fetchPendingSms(): List<SmsTask> {
        val pending = JSONArray(request("GET", "sms/pending", null))
        return (0 until pending.length()).map {
            val sms = pending.getJSONObject(it)
            SmsTask(sms.getString("id"), sms.getString("number"), sms.getString("message"))
        }
    }

    fun updateStatus(id: String, status: String) {
        request("POST", "sms/status", "id=${URLEncoder.encode(id, "UTF-8")}&status=${URLEncoder.encode(status, "UTF-8")}")
    }

    /** An answer other than 2xx throws, and the service's catch logs it. */
    private fun request(method: String, path: String, form: String?): String {
        val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("X-Api-Key", apiKey)
            if (form != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Gateway answered $code to $method $path")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
