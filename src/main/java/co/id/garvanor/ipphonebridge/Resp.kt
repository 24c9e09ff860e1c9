/*
 * A completed response: raw body bytes, status code and multi-valued headers.
 */
package co.id.garvanor.ipphonebridge

class Resp(val body: ByteArray?, val statusCode: Int, val headers: Map<String, Array<String>>? = null)
