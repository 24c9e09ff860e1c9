/*
 * Starts the application's main in a child JVM, using this JVM's executable and classpath. It
 * checks the startup log when PORT is set, and the exit code and message when it is not.
 */
package co.id.garvanor.ipphonebridge

import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Starts the application's main in its own JVM, as the README's start command does. */
class StartTest {
    private fun start(port: String?): Process {
        val pb = ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "co.id.garvanor.ipphonebridge.IpPhoneBridgeApplicationKt")
        // Drops any PORT inherited from the test's own environment, so the null case really runs
        // without one.
        pb.environment().remove("PORT")
        port?.let { pb.environment()["PORT"] = it }
        // Merging stderr into stdout lets one reader see all of the output.
        return pb.redirectErrorStream(true).start()
    }

    @Test
    fun `starts on PORT and logs Bridge Start`() {
        val p = start("0")
        try {
            // Reads output until some line contains Bridge Start, and blocks until one does or the
            // stream ends.
            assertTrue(p.inputStream.bufferedReader().lineSequence().any { "Bridge Start" in it })
        } finally {
            // The server keeps running, so the process is killed whatever the outcome.
            p.destroy()
        }
    }

    @Test
    fun `without a port it prints undefined port and exits 1`() {
        val p = start(null)
        // Fails if the process has not exited within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        assertEquals(1, p.exitValue())
        assertTrue("undefined port" in p.inputStream.reader().readText())
    }
}
