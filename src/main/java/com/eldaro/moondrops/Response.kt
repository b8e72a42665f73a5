/*
 * Performs one blocking HTTP call. sendRequest writes the body, reads the status, reads the body
 * from the error stream or the normal stream, and wraps both in a Response.
 */
package com.eldaro.moondrops

import java.net.HttpURLConnection
import java.net.URL

data class Response(val statusCode: Int, val body: String)

/**
 * Sends body as JSON with the given method and returns the status code and the response body
 * (the error body for a status of 400 and up). Blocking: call it off the main thread.
 */
fun sendRequest(url: String, method: String, body: String): Response {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        // The status is read first because it decides which stream to use. A missing stream gives
        // an empty body rather than null.
        return Response(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        connection.disconnect()
    }
}
