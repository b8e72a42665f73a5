// Stand-in for the app's receipt-validation server (the validateReceiptGoogle endpoint that
// BillingManager.validateReceipt posts to). The real server is not reachable here, so this is a
// tiny HTTP server on loopback only, started by a test or a run. A token counts as paid only when
// the Play Billing stand-in holds it (BillingStandIn.hold); anything else is answered as expired.
package com.eldaro.moondrops.stubs

import com.android.billingclient.api.BillingStandIn
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

/**
 * POST {"sku_id","package_name","purchase_token","uid"} to the URL returned by start(); the answer
 * is 200 {"expired","expiration" (epoch ms),"product" (= sku_id)}, or 400 for a bad body.
 */
class ReceiptServer {
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 at a free port; returns the URL to post to. */
    @Synchronized
    fun start(): String {
        check(server == null) { "ReceiptServer already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), 0), 0)
        http.createContext(PATH) { exchange -> handle(exchange) }
        http.start()
        server = http
        return "http://$HOST:${http.address.port}$PATH"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") {
                reply(exchange, 405, JSONObject().put("error", "POST only"))
                return
            }
            val body = exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
            val request = try {
                JSONObject(body)
            } catch (e: JSONException) {
                reply(exchange, 400, JSONObject().put("error", "bad JSON"))
                return
            }
            val sku = request.optString("sku_id", "")
            val token = request.optString("purchase_token", "")
            if (sku.isEmpty() || token.isEmpty()) {
                reply(exchange, 400, JSONObject().put("error", "sku_id and purchase_token are required"))
                return
            }
            reply(exchange, 200, answer(sku, token))
        } finally {
            exchange.close()
        }
    }

    private fun answer(sku: String, token: String): JSONObject {
        val paid = BillingStandIn.heldPurchase(token)
        val answer = JSONObject()
        if (paid != null) {
            answer.put("expired", false)
            answer.put("expiration", paid.purchaseTime + THIRTY_DAYS_MS)
        } else {
            answer.put("expired", true)
            answer.put("expiration", System.currentTimeMillis() - ONE_DAY_MS)
        }
        answer.put("product", sku)
        return answer
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PATH = "/validateReceiptGoogle"
        private const val HOST = "127.0.0.1"
        private const val ONE_DAY_MS = 24L * 60 * 60 * 1000
        private const val THIRTY_DAYS_MS = 30 * ONE_DAY_MS
    }
}
