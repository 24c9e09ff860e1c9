/*
 * End-to-end tests that boot the bridge on a random port and act as phones over STOMP. A Phone
 * subscribes to its partial topic, gathers the chunked request frames and joins them back into
 * JSON. It answers either by a multipart POST to /_response/{id} or by chunk frames sent to
 * /app/response. HTTP calls run on another thread, so the test can play the phone while the bridge
 * waits. A Phone must be subscribed before its number is called, and request() must come before
 * answer().
 */
package co.id.garvanor.ipphonebridge

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.messaging.converter.MappingJackson2MessageConverter
import org.springframework.messaging.simp.SimpMessagingTemplate
import org.springframework.messaging.simp.stomp.StompFrameHandler
import org.springframework.messaging.simp.stomp.StompHeaders
import org.springframework.messaging.simp.stomp.StompSession
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.socket.client.standard.StandardWebSocketClient
import org.springframework.web.socket.messaging.WebSocketStompClient

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BridgeTest {
    /**
     * Filled with the server's random port once the context starts.
     */
    @LocalServerPort var port = 0
    @Autowired lateinit var rest: TestRestTemplate
    @Autowired lateinit var template: SimpMessagingTemplate
    /**
     * Parses joined request JSON and encodes answer headers as JSON.
     */
    private val json = ObjectMapper()

    /** Plays a phone: subscribes over /_ws and joins the chunks it is sent. */
    inner class Phone(number: String) {
        // The STOMP handler thread adds frames and the test thread polls them. Leftover ping
        // frames can land here too.
        private val frames = LinkedBlockingQueue<Map<*, *>>()
        // Number of chunks in the last request read.
        var chunks = 0
        // The Jackson converter decodes payloads into Maps. The connection fails the test if it
        // takes longer than 10 seconds.
        val session: StompSession = WebSocketStompClient(StandardWebSocketClient())
            .apply { messageConverter = MappingJackson2MessageConverter() }
            .connect("ws://localhost:$port/_ws", object : StompSessionHandlerAdapter() {}).get(10, TimeUnit.SECONDS)

        init {
            session.subscribe("/topic/partial/$number", object : StompFrameHandler {
                override fun getPayloadType(headers: StompHeaders) = Map::class.java
                override fun handleFrame(headers: StompHeaders, payload: Any?) { frames.add(payload as Map<*, *>) }
            })
            // the broker takes the subscription asynchronously: wait until it delivers
            while (frames.poll(100, TimeUnit.MILLISECONDS) == null) template.convertAndSend("/topic/partial/$number", mapOf("ping" to 1))
        }

        // Waits up to 10 seconds for each frame and fails through !! if none comes. It keeps only
        // chunk frames, stops once as many have come as the first one's total, then sorts them by
        // idx, joins their data strings and parses the JSON.
        fun request(): Map<*, *> {
            val parts = mutableListOf<Map<*, *>>()
            do {
                val frame = frames.poll(10, TimeUnit.SECONDS)!!
                if ("idx" in frame) parts += frame
            } while (parts.isEmpty() || parts.size < parts[0]["total"] as Int)
            chunks = parts.size
            return json.readValue(parts.sortedBy { it["idx"] as Int }.joinToString("") { it["data"] as String }, Map::class.java)
        }

        // Status is sent as text and headers as a JSON string. The default X-A header has two
        // values, to check how multi-valued headers are relayed.
        fun answer(id: Any?, status: Int, body: String, headers: Map<String, List<String>> = mapOf("Content-Type" to listOf("text/plain"), "X-A" to listOf("1", "2"))) {
            val form = LinkedMultiValueMap<String, Any>()
            form.add("body", body)
            form.add("status", status.toString())
            form.add("header", json.writeValueAsString(headers))
            rest.postForObject("/_response/$id", HttpEntity(form, HttpHeaders().apply { contentType = MediaType.MULTIPART_FORM_DATA }), String::class.java)
        }
    }

    /**
     * Runs the exchange on the common pool and returns at once. Relative paths resolve against the
     * random port, while absolute URLs are used as given.
     */
    private fun call(path: String, method: HttpMethod = HttpMethod.GET, entity: HttpEntity<*>? = null): CompletableFuture<ResponseEntity<String>> =
        CompletableFuture.supplyAsync { rest.exchange(path, method, entity, String::class.java) }

    @Test
    fun `request is chunked to the phone and its REST answer relayed`() {
        val phone = Phone("5551")
        val body = "x".repeat(2000)
        // The first path segment is the phone number that receives the request.
        val res = call("/5551/any/path?q=1", HttpMethod.POST, HttpEntity(body))
        val req = phone.request()
        // A 2000-character body yields 2 chunks here.
        assertEquals(2, phone.chunks)
        // The path keeps its number prefix, and the query string comes separately.
        assertEquals(listOf("POST", "/5551/any/path", "q=1", body), listOf(req["method"], req["path"], req["queryString"], req["body"]))
        // /_request/{id} returns the pending request while it waits for an answer.
        assertEquals(req["id"], rest.getForObject("/_request/${req["id"]}", Map::class.java)["id"])
        phone.answer(req["id"], 201, "hello")
        val r = res.get(10, TimeUnit.SECONDS)
        assertEquals(201, r.statusCodeValue)
        // The two X-A values come back joined as "1,2".
        assertEquals("1,2", r.headers.getFirst("X-A"))
        assertEquals("hello", r.body)

        // from 400 on, only Content-Type is relayed
        val err = call("/5551/missing")
        // The phone can read and answer while err is still waiting in the background.
        phone.answer(phone.request()["id"], 404, "gone")
        val e = err.get(10, TimeUnit.SECONDS)
        assertEquals(404, e.statusCodeValue)
        assertNull(e.headers.getFirst("X-A"))
        assertEquals("text/plain", e.headers.contentType.toString())
    }

    @Test
    fun `multipart parts reach the phone in Base64`() {
        val phone = Phone("5552")
        val form = LinkedMultiValueMap<String, Any>()
        // Overriding getFilename makes the form write this part as a file.
        form.add("file", object : ByteArrayResource("abc".toByteArray()) { override fun getFilename() = "a.txt" })
        form.add("note", "hi")
        val res = call("/5552/upload", HttpMethod.POST, HttpEntity(form))
        val req = phone.request()
        val parts = (req["parts"] as List<*>).map { it as Map<*, *> }.associateBy { it["name"] }
        assertEquals("a.txt", parts["file"]!!["fileName"])
        // Part contents reach the phone as Base64, so they are decoded before comparing.
        assertEquals("abc", String(Base64.getDecoder().decode(parts["file"]!!["data"] as String)))
        assertEquals("hi", String(Base64.getDecoder().decode(parts["note"]!!["data"] as String)))
        phone.answer(req["id"], 200, "ok")
        assertEquals("ok", res.get(10, TimeUnit.SECONDS).body)
    }

    @Test
    fun `no answer gives 408 and counts a failure`() {
        val phone = Phone("5553")
        val logged = mutableListOf<String>()
        (LogManager.getLogger("client.5553") as Logger).addAppender(object : AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) { logged += event.message.formattedMessage }
        }.apply { start() })
        // called on an outward address of this machine, so the caller's address is not loopback
        val ip = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"
        // An outward address is used so the logged caller address is not the loopback address.
        val res = call("http://$ip:$port/5553/slow")
        // The phone receives the request but never answers it.
        phone.request()
        // The 90-second wait leaves room for the bridge's own timeout.
        val r = res.get(90, TimeUnit.SECONDS)
        assertEquals(408, r.statusCodeValue)
        assertEquals("{\"message\":\"Request timeout. Client not responding\"}", r.body)
        // single() requires exactly one logged line, and the second argument is shown if the check
        // fails.
        assertTrue(logged.single().contains("From: $ip "), logged.single())
        assertEquals(1, rest.getForObject("/clientStat/5553", Map::class.java)["reqFailed"])
        // An unknown request id gives 500.
        assertEquals(500, rest.getForEntity("/_request/unknown", String::class.java).statusCodeValue)
    }

    @Test
    fun `client stats count requests and survive a reconnect`() {
        val phone = Phone("5554")
        val res = call("/5554/a")
        phone.answer(phone.request()["id"], 200, "ok")
        res.get(10, TimeUnit.SECONDS)
        // Subscribing again with the same number goes through onSubscribe, which keeps the
        // existing counts.
        Phone("5554")
        val stat = rest.getForObject("/clientStat", Map::class.java)["5554"] as Map<*, *>
        assertEquals(listOf(1, 0), listOf(stat["reqSuccess"], stat["reqFailed"]))
        assertTrue((stat["avgReqSuccessTime"] as Double) > 0 && (stat["connectAt"] as String).isNotEmpty() && (stat["lastRequest"] as String).isNotEmpty())
        // The single-client endpoint returns the same entry as the full map.
        assertEquals(stat, rest.getForObject("/clientStat/5554", Map::class.java))
    }

    @Test
    fun `files under web are served and bridged paths naming one redirect there`() {
        // The path is relative to the working directory, and the folder is removed afterwards.
        File("web/app").mkdirs()
        File("web/app/x.css").writeText("body{}")
        try {
            assertEquals("body{}", rest.getForObject("/resources/app/x.css", String::class.java))
            // A bridged path ending in a file name returns the file's content, not a relayed
            // request.
            assertEquals("body{}", rest.getForObject("/5555/anything/x.css", String::class.java))
        } finally {
            File("web").deleteRecursively()
        }
    }

    @Test
    fun `chunks answered over the socket are joined in part order`() {
        val phone = Phone("5556")
        val res = call("/5556/chunked")
        val id = phone.request()["id"]
        val header = mapOf("Content-Type" to listOf("text/plain"), "X-A" to listOf("1"))
        // The parts arrive out of order, with part 0 sent twice. The expected "abc" shows they are
        // ordered by part and the duplicate is dropped.
        listOf(2 to "c", 0 to "a", 0 to "a", 1 to "b").forEach { (part, body) ->
            phone.session.send("/app/response", mapOf("id" to id, "part" to part, "totalPart" to 3, "status" to 202, "body" to body.toByteArray(), "header" to header))
        }
        val r = res.get(10, TimeUnit.SECONDS)
        assertEquals(listOf(202, "1", "abc"), listOf(r.statusCodeValue, r.headers.getFirst("X-A"), r.body))
        // the collector's timer thread ends once the answer is taken
        Thread.getAllStackTraces().keys.filter { it.name == "timer-$id" }.forEach { it.join(5000); assertFalse(it.isAlive) }
    }
}
