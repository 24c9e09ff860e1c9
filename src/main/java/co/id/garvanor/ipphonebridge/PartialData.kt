/*
 * One indexed piece of a split text payload, with its start time.
 */
package co.id.garvanor.ipphonebridge

class PartialData(val id: String, val total: Int, val idx: Int, val data: String, val startTime: Long)
