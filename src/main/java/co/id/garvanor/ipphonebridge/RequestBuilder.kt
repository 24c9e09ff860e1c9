/*
 * A serializable description of a bridged HTTP request: id, path, method and headers, plus an
 * optional body, query string and multipart fields.
 */
package co.id.garvanor.ipphonebridge

import java.io.Serializable
import org.springframework.http.HttpMethod

class RequestBuilder(val id: String, val path: String, val method: HttpMethod, var headers: Map<String, String?>): Serializable {
    var body: String? = null
    var queryString: String? = null
    var parts: List<FilePart>? = null
}
