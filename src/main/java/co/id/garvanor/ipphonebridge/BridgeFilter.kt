/*
 * Bridges HTTP requests to remote clients over STOMP messaging. A servlet filter takes each
 * request whose first path segment names a client, serializes it as JSON and sends it in numbered
 * chunks to that client's topic. It then blocks the servlet thread, polling shared maps in
 * Singletons, until a response with the same request id appears or a timeout passes. Requests
 * whose path matches a file under a subdirectory of the local "web" folder are redirected to the
 * resources path instead, and reserved prefixes pass straight down the filter chain. Each
 * forwarded request's outcome is logged under a per-client logger and counted in ClientHolder.
 */
package co.id.garvanor.ipphonebridge

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.logging.log4j.LogManager
import org.springframework.core.annotation.Order
import org.springframework.core.io.Resource
import org.springframework.core.io.ResourceLoader
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.messaging.simp.SimpMessagingTemplate
import org.springframework.stereotype.Component
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import java.io.File
import kotlin.streams.toList

@Component
@Order(1)
class BridgeFilter(
    private val template: SimpMessagingTemplate,
    val resourceLoader: ResourceLoader
) : Filter {

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val startTime = System.nanoTime()
        val req = (request as HttpServletRequest)
        val res = (response as HttpServletResponse)
        val requestURI = req.requestURI
        // For "/abc/css/a.css" the split gives ["", "abc", "css", "a.css"], so the client is
        // "abc". toPath is rebuilt from every segment after the leading empty one, which gives
        // "/abc/css/a.css" with the client segment kept.
        val splitPath = requestURI.split("/")
        val client = splitPath[1]
        val toPath = "/" + splitPath.takeLast(splitPath.size - 1).joinToString("/")

        // These are prefix checks, so a client named "resources2" or "_x" also goes down the
        // normal chain instead of to a socket client.
        if (!(client.startsWith("_") || client.startsWith("resources") || client.startsWith("clientStat") || client.startsWith("actuator"))) {
            val search = findResource(toPath)
            // A local file wins over forwarding, except assets/bootstrap.js, which is still sent
            // to the client.
            if (search != null && !search.endsWith("assets/bootstrap.js")) {
                res.sendRedirect("/resources/$search")
                return
            }
            val reqId = UUID.randomUUID().toString()
            try {
                // getHeader returns only the first value of a repeated header, so each name maps
                // to one string.
                val map = Collections.list(req.headerNames).associateWith { el ->
                    req.getHeader(el)
                }
                val rb = RequestBuilder(
                    reqId,
                    toPath,
                    HttpMethod.valueOf(req.method),
                    map.toMutableMap()
                )
                rb.queryString = req.queryString
                // Multipart uploads travel as Base64 text inside FilePart so the whole request
                // fits in the JSON message; other bodies are read as text.
                if (req.contentType?.lowercase()?.contains("multipart/form-data") == true) {
                    rb.parts = req.parts.map {
                        val fb64 = Base64.getEncoder().encodeToString(it.inputStream.readBytes())
                        FilePart(it.name, it.submittedFileName, fb64)
                    }.toMutableList()
                } else {
                    // Reading by lines drops the line terminators and rejoins the lines with this
                    // platform's separator, so a trailing newline is lost.
                    val body = req.reader.lines().toList().joinToString(System.lineSeparator())
                    rb.body = body
                }

                // The request is registered under reqId before anything is sent so the reply can
                // be matched to it; each exit path below removes it again.
                Singletons.requestInstance[reqId] = RequestQue(reqId, rb, null)
                val ow = ObjectMapper().writer().withDefaultPrettyPrinter()

                // the serialized request is sent to the client in chunks of 1500 characters
                val partStr = ow.writeValueAsString(rb).chunked(1500)
                LogManager.getLogger(javaClass).info("part size ${partStr.size}")
                val partialID = UUID.randomUUID().toString()
                val sendTime = System.nanoTime()
                // Chunk numbers run from 1 to the total, and all chunks share partialID and
                // sendTime so the client can put them back together.
                partStr.forEachIndexed { i, item ->
                    template.convertAndSend(
                        "/topic/partial/$client",
                        PartialData(partialID, partStr.size, i + 1, item, sendTime)
                    )
                }

                // Each poll sleeps 100 ms, so 600 polls per chunk is one minute each: a request
                // sent as 3 chunks waits up to 1800 polls, about 180 seconds.
                var polls = 0
                //waits until the response for this request gets populated
                while (Singletons.responseQue[reqId] == null) {
                    TimeUnit.MILLISECONDS.sleep(100)
                    polls++
                    if (polls >= 600 * partStr.size) {// 60 seconds timeout per part
                        res.status = HttpStatus.REQUEST_TIMEOUT.value()
                        res.writer.write("{\"message\":\"Request timeout. Client not responding\"}")
                        res.flushBuffer()
                        Singletons.requestInstance.remove(reqId)
                        val endTime = System.nanoTime()
                        // Nanoseconds divided by one million give milliseconds.
                        val duration = (endTime - startTime).toDouble() / 1000000
                        LogManager.getLogger("client.$client").info("Request failed, No Response. Time: $duration  UA: ${req.getHeader("User-Agent")} From: ${req.remoteAddr} To: ${req.requestURL}?${req.queryString}")
                        ClientHolder.addFailedRequest(client)
                        return
                    }
                }
                // The loop only ends on this path once the entry exists.
                val resFromSocket = Singletons.responseQue[reqId]!!
                res.status = resFromSocket.statusCode
                val headers = resFromSocket.headers
                // Error responses (status 400 and above) pass on only Content-Type; a header with
                // several values is sent as one comma-joined string.
                headers?.filter { (resFromSocket.statusCode < 400 || it.key == "Content-Type") }?.forEach {
                    res.setHeader(it.key, it.value.joinToString(","))
                }
                resFromSocket.body?.let {
                    res.outputStream.write(it)
                }
                res.flushBuffer()
                Singletons.requestInstance.remove(reqId)
                val endTime = System.nanoTime()
                val duration = (endTime - startTime).toDouble() / 1000000
                LogManager.getLogger("client.$client").info("Request Success. Time: $duration  UA: ${req.getHeader("User-Agent")} From: ${req.remoteAddr} To: ${req.requestURL}?${req.queryString}")
                ClientHolder.addSuccessRequest(client, duration)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including a bad method name, is reported as 408.
                res.status = HttpStatus.REQUEST_TIMEOUT.value()
                res.writer.write("{\"message\":\"Request timeout. Unknown error\"}")
                res.flushBuffer()
                Singletons.requestInstance.remove(reqId)
                val endTime = System.nanoTime()
                val duration = (endTime - startTime).toDouble() / 1000000
                LogManager.getLogger("client.$client")
                    .info("Request failed, Unknown error. Time: $duration  UA: ${req.getHeader("User-Agent")} From: ${req.remoteAddr} To: ${req.requestURL}?${req.queryString}")
                ClientHolder.addFailedRequest(client)
                return
            }

        } else {
            chain.doFilter(request, response)
        }
    }

    /**
     * Tries ever longer tails of the path, starting with the last segment, against each
     * subdirectory of "web". It returns "dir/tail" for the first existing file, or null.
     */
    fun findResource(path: String, itr: Int = 1): String? {
        // For "/abc/css/a.css" the tries are "a.css", "css/a.css", "abc/css/a.css", then the full
        // path with its leading slash. At itr 5 only four segments exist, so the search ends.
        val splPath = path.split("/").takeLast(itr)
        val f = File("web")
        if (splPath.size >= itr && f.isDirectory) {
            val search = splPath.joinToString("/")
            // listFiles gives no fixed order, so when two directories hold the same tail, which
            // one is returned may vary.
            val dirNames: List<String>? = f.listFiles()?.filter { it.isDirectory }?.map { it.name }
            val resources: List<Pair<String, Resource>>? =
                dirNames?.map { it to resourceLoader.getResource("file:web/$it/$search") }
            val find = resources?.filter { it.second.exists() && it.second.file.isFile }?.map { "${it.first}/$search" }
            if (find?.firstOrNull() != null)
                return find.first()
            else {
                return findResource(path, itr + 1)
            }
        }
        return null
    }
}
