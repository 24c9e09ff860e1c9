/*
 * Takes in answers to bridged requests and serves the requests themselves, keyed by request id. An
 * answer arrives either whole, as a multipart HTTP post, or as numbered chunks over a message
 * channel, and is stored as a Resp in Singletons.responseQue under its id. GET /_request/{id}
 * returns the RequestBuilder held for that id. Two further endpoints return what
 * ClientHolder.get() holds, in full or for one id.
 */
package co.id.garvanor.ipphonebridge

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServletRequest
import org.apache.commons.io.IOUtils
import org.springframework.messaging.handler.annotation.MessageMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class BridgeRestController{
    /**
     * There is one ChunkCollector per response id; computeIfAbsent makes chunks arriving at the
     * same time for one id share a single collector.
     */
    private val collectors = ConcurrentHashMap<String, ChunkCollector>()

    @PostMapping("/_response/{id}")
    fun responseFromRest(@PathVariable id: String, req: HttpServletRequest): String{

       val ob = ObjectMapper()
        val body = IOUtils.toByteArray(req.getPart("body").inputStream)
        // The status part must be decimal text such as "200". The optional header part is JSON
        // that maps each header name to an array of values.
        Singletons.responseQue[id] = Resp(body, req.getPart("status").inputStream.readBytes().toString(Charsets.UTF_8).toInt(), req.getPart("header")?.inputStream?.readBytes()?.toString(Charsets.UTF_8)?.let {
            ob.readValue(
                    it,
                    object : TypeReference<HashMap<String, Array<String>>>() {}
            )
        })
        return "{\"success\":true}"

    }

    /**
     * Each chunk goes to its id's collector, which is created when the first chunk for that id
     * arrives.
     */
    @MessageMapping("/response")
    fun responseFromSocket(dt: SocketChunkData) = collectors.computeIfAbsent(dt.id) { ChunkCollector(it) }.add(dt)

    @GetMapping("/_request/{id}")
    fun getRequestObj(@PathVariable id: String): RequestBuilder{
        // An unknown id throws instead of returning null.
        if (Singletons.requestInstance[id] == null) throw Exception("not found")
        return Singletons.requestInstance[id]!!.requestBuilder
    }

    @GetMapping("/clientStat")
    fun getClientData() = ClientHolder.get()

    @GetMapping("/clientStat/{id}")
    fun getClientDataOne(@PathVariable id: String) = ClientHolder.get()[id]
}
