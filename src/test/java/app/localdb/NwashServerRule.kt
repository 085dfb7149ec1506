package app.localdb

import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * Starts the NWASH stand-in (stubs/nwash-server) on a free port of 127.0.0.1 for one test and points
 * the app at it through the "nwash.server" property that baseUrl reads.
 */
class NwashServerRule : ExternalResource() {
    private var process: Process? = null
    lateinit var uploads: File

    override fun before() {
        uploads = Files.createTempDirectory("nwash-uploads").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port 0 lets the server choose its own port. The uploads folder is passed in so tests can
        // inspect the files the server stores there.
        val p = ProcessBuilder(java, "stubs/nwash-server/NwashServer.java", "0", "stubs/nwash-server/data", uploads.path)
            .redirectErrorStream(true).start()
        process = p
        val reader = BufferedReader(InputStreamReader(p.inputStream))
        // readLine blocks until the server prints something; null means the process ended before
        // printing anything.
        val line = reader.readLine() ?: error("NWASH stand-in did not start")
        // Draining the output on a separate thread keeps the child from stalling on a full pipe.
        thread(isDaemon = true) { reader.forEachLine { println("nwash-server: $it") } }
        // The first line must read "listening on" followed by the port number; any other text
        // makes toInt throw.
        val port = line.removePrefix("listening on ").trim().toInt()
        System.setProperty("nwash.server", "http://127.0.0.1:$port/")
    }

    override fun after() {
        System.clearProperty("nwash.server")
        process?.destroy()
        // Waiting for the process to exit before deleting its uploads folder avoids removing files
        // the process may still be writing.
        process?.waitFor()
        uploads.deleteRecursively()
    }

    companion object {
        /** Runs the main looper (AsyncTask results, OkHttp callbacks posted to it) until done() holds. */
        fun waitFor(done: () -> Boolean) {
            // The limit is twenty seconds, after which check throws IllegalStateException with
            // "timed out".
            val end = System.currentTimeMillis() + 20000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
