/*
 * Pairs a request id and its builder with a response set later.
 */
package co.id.garvanor.ipphonebridge

class RequestQue(val id: String, val requestBuilder: RequestBuilder, var responseObj: Resp?)
