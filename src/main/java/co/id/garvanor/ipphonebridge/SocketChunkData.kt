/*
 * Holds one part, out of totalPart parts, for an id, with a status and an optional body and
 * headers.
 */
package co.id.garvanor.ipphonebridge

class SocketChunkData(val id: String, val part: Int, val totalPart: Int, val status: Int, val body: ByteArray?, val header: Map<String, List<String>>?)
