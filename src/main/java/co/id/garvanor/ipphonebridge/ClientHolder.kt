/*
 * Keeps a process-wide registry of Client records keyed by string and tracks their request
 * statistics. Clients are registered with put and read as a snapshot with get. Each record call
 * blocks the calling thread until a default-dispatcher coroutine has updated the client under one
 * shared mutex, so the updates run one at a time. Unknown keys are ignored.
 */
package co.id.garvanor.ipphonebridge

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ClientHolder {
    private val mutexReq = Mutex()
    private val clientMap = ConcurrentHashMap<String, Client>()

    /**
     * coroutineScope waits for the launched action, so callers return only after it has finished.
     */
    suspend fun massiveRun(action: suspend () -> Unit) {
        measureTimeMillis {
            coroutineScope {
                launch { action() }
            }
        }
    }

    fun put(key: String, client: Client){
        clientMap[key] = client
    }

    fun get(): Map<String, Client> {
        // Returns a copy, so later puts do not appear in a map already handed out.
        return clientMap.toMap()
    }

    fun addFailedRequest(clNum:String){
        runBlocking {
            withContext(Dispatchers.Default){
                massiveRun {
                    mutexReq.withLock {
                        clientMap[clNum]?.also { client ->
                            client.lastRequest = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
                            client.reqFailed += 1
                        }
                    }
                }
            }
        }
    }

    fun addSuccessRequest(clNum:String, duration:Double){
        runBlocking {
            withContext(Dispatchers.Default){
                massiveRun {
                    mutexReq.withLock {
                        clientMap[clNum]?.also { client ->
                            client.lastRequest = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
                            // running average over all successful requests
                            client.avgReqSuccessTime = ((client.avgReqSuccessTime * client.reqSuccess) + duration) / (client.reqSuccess + 1)
                            client.reqSuccess += 1
                        }
                    }
                }
            }

        }
    }
}
