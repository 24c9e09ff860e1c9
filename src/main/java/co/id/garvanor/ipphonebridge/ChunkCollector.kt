/*
 * Gathers the numbered chunks of one response. When the chunk with the highest index arrives, it
 * polls every 100 ms until all parts are present, then joins the bodies in part order and stores a
 * Resp under its id. add and the polling task lock the same collector, so new chunks and the
 * completeness check never interleave.
 */
package co.id.garvanor.ipphonebridge

import java.time.Duration
import java.time.LocalDateTime
import java.util.Timer
import java.util.TimerTask
import org.springframework.http.HttpHeaders

class ChunkCollector(private val id: String) {
    private val listSocketChunk = ArrayList<SocketChunkData>()
    @Synchronized
    fun add(dt: SocketChunkData){
        // A chunk whose part number is already held is dropped, so a resent chunk does not push
        // the count past totalPart.
        if (!listSocketChunk.any { it.part == dt.part }){
            listSocketChunk.add(dt)
        }

        // Polling starts on the last index, for example part 4 of totalPart 5, because earlier
        // parts may still be in flight. Status and headers are taken from this last chunk.
        if (dt.part == dt.totalPart - 1){
            val tStart = LocalDateTime.now()
            // poll until every chunk has arrived, giving up after 6 seconds
            val timer = Timer("timer-${id}",false)
            timer.scheduleAtFixedRate(object : TimerTask(){
                override fun run() = synchronized(this@ChunkCollector) {
                    if (listSocketChunk.size == dt.totalPart){
                        // Chunks with a null body add nothing to the joined bytes.
                        val fData = listSocketChunk.sortedBy { it.part }.mapNotNull { it.body }
                        var bd = byteArrayOf()
                        fData.forEach { aBody ->
                            bd += aBody
                        }
                        Singletons.responseQue[id] = Resp(bd,dt.status,dt.header?.map { Pair(it.key, it.value.toTypedArray()) }?.toMap())
                        timer.cancel()
                    }

                    if (Duration.between(tStart, LocalDateTime.now()).toMillis() > 6000){
                        timer.cancel()
                    }
                }

            }, 20L, 100L)
        }
    }
}
