/*
 * Process-wide concurrent maps, keyed by string, holding RequestQue and Resp values.
 */
package co.id.garvanor.ipphonebridge

import java.util.concurrent.ConcurrentHashMap

object Singletons {
    val requestInstance = ConcurrentHashMap<String, RequestQue>()
    val responseQue = ConcurrentHashMap<String, Resp>()
}
