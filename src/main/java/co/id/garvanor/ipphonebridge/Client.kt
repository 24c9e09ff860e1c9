/*
 * A serializable record of one numbered client's connect and last-request times and its request
 * success statistics.
 */
package co.id.garvanor.ipphonebridge

import java.io.Serializable

class Client(
        val number: String,
        var connectAt: String,
        var lastRequest: String
): Serializable {
    var reqSuccess = 0
    var reqFailed = 0
    var avgReqSuccessTime: Double = 0.0
}
