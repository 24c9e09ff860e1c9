/*
 * One named multipart field as text, with an optional file name.
 */
package co.id.garvanor.ipphonebridge

class FilePart(
        val name: String,
        val fileName: String?,
        val data: String
)
