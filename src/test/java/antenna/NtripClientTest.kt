/*
 * Exercises the NTRIP client against a caster on a loopback socket. serve runs on a daemon thread:
 * it accepts one connection, records that request's header block in requests, then writes each
 * reply chunk with short pauses. Each test starts either the client or the service, then polls
 * with waitFor, which idles the Robolectric main looper so callbacks posted there can run. The
 * three cases are a source table reduced to its mountpoints, a 401 reply surfaced as a listener
 * error, and an RTCM stream forwarded to a fake receiver while a 1007 message sets the base
 * antenna.
 */
package antenna

import android.os.Looper
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NtripClientTest {
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    /**
     * Each entry holds one request's header lines joined by newlines, without the blank line that
     * ends them.
     */
    private val requests = ArrayList<String>()

    /** A caster on this machine: answers each connection with [reply] and keeps it open for a while. */
    private fun serve(vararg reply: ByteArray) = thread(isDaemon = true) {
        val s: Socket = server.accept()
        val input = s.getInputStream().bufferedReader(Charsets.US_ASCII)
        // readLine strips the CRLF, so the blank line that closes the header comes back as an
        // empty string and stops takeWhile; if the stream ends first, readLine returns null, which
        // also ends the sequence.
        requests.add(generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n"))
        for (r in reply) {
            s.getOutputStream().write(r)
            s.getOutputStream().flush()
            // The pause makes each reply chunk a separate write, so the ICY status line goes out
            // before the RTCM bytes.
            Thread.sleep(50)
        }
        // Holding the socket open lets the client read every chunk before it sees the end of the
        // stream.
        Thread.sleep(500)
        s.close()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // The loop checks every 20 ms for up to 5 s and fails with the given label on timeout;
        // idling the main looper on each pass runs anything the code under test posted there,
        // which cond may be waiting for.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        // The client held in the service's companion would outlive this test unless it is stopped
        // here, and the antenna flag is static as well, so both are reset before the socket
        // closes.
        GnssConnectionService.ntripClient?.stop()
        RtcmAntennaManager.isEnabled = false
        server.close()
    }

    @Test
    fun sourceTableListsMountpoints() {
        serve("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\nSTR;KTM1;Kathmandu;RTCM 3.2;\r\nCAS;caster;2101;\r\nSTR;POK2;Pokhara;RTCM 3.2;\r\nENDSOURCETABLE\r\n".toByteArray())
        var result: List<String>? = null
        // Only the STR lines give mountpoints, so the CAS and ENDSOURCETABLE lines must be skipped
        // to get KTM1 and POK2.
        NtripClient.SourceTableFetcher("127.0.0.1", server.localPort) { result = it }.execute()
        waitFor("source table") { result != null }
        assertEquals(listOf("KTM1", "POK2"), result)
        // Asking for the source table requests the root path.
        assertTrue(requests.single().startsWith("GET / HTTP/1.0"))
    }

    @Test
    fun wrongCredentialsReportError() {
        serve("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
        val errors = ArrayList<String>()
        val client = NtripClient("127.0.0.1", server.localPort, "KTM1", "user", "bad", false)
        client.listener = object : NtripListener {
            override fun onConnected() {}
            override fun onClosed() {}
            override fun onBytesReceived(bytes: Long) {}
            override fun onError(msg: String) { errors.add(msg) }
        }
        client.start()
        waitFor("401") { errors.isNotEmpty() }
        // Only part of the error text is matched, so other wording in the 401 message does not
        // break the test.
        assertTrue(errors[0].contains("Username and Password"))
    }

    /** Carries what the service forwards to the receiver. */
    private class Receiver : DataConnection {
        val written = ByteArrayOutputStream()
        override val name = "receiver"
        override var listener: ConnectionListener? = null
        override fun connect() {}
        override fun disconnect() {}
        override fun write(data: ByteArray) = synchronized(written) { written.write(data) }
        override fun sendLine(msg: String) {}
    }

    private fun rtcmFrame(payload: ByteArray): ByteArray {
        // The two bytes after 0xD3 hold the payload size, high byte first, so an empty payload
        // gives D3 00 00 followed by nothing.
        val head = byteArrayOf(0xD3.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
        var crc = 0
        for (b in head) {
            // This is a bitwise 24-bit CRC, most significant bit first: each byte enters at bits
            // 16–23, then eight shifts follow, and whenever a bit moves into bit 24 the polynomial
            // is xored in, which also clears that bit and keeps crc within 24 bits.
            crc = crc xor ((b.toInt() and 0xFF) shl 16)
            repeat(8) { crc = (crc shl 1).let { c -> if (c and 0x1000000 != 0) c xor 0x1864CFB else c } }
        }
        // The three low bytes of the CRC are appended high first, so an empty payload makes a
        // six-byte frame.
        return head + byteArrayOf((crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    @Test
    fun correctionsReachReceiverAndBaseAntennaIsRead() {
        // an empty frame, then message 1007 (station 0) naming the base antenna
        val name = "TRM57971.00".toByteArray()
        // The name's length byte comes before its bytes, and a single zero byte follows them.
        val msg1007 = rtcmFrame(byteArrayOf(0x3E, 0xF0.toByte(), 0x00, name.size.toByte()) + name + byteArrayOf(0))
        val rtcm = rtcmFrame(ByteArray(0)) + msg1007
        serve("ICY 200 OK\r\n\r\n".toByteArray(), rtcm)
        val receiver = Receiver()
        GnssConnectionService.start(ConnectionType("SW Maps GNSS", arrayOf(), arrayOf(), true), receiver, 0.0, "")
        val service = Robolectric.buildService(GnssConnectionService::class.java).create().get()
        // The flag is set before connecting, so it is already on when the 1007 frame arrives.
        RtcmAntennaManager.isEnabled = true
        service.connectNtrip("127.0.0.1", server.localPort, "KTM1", "user", "pass", false)

        waitFor("corrections") { synchronized(receiver.written) { receiver.written.toByteArray().size } >= 14 + rtcm.size }
        val request = requests.single()
        assertTrue(request.startsWith("GET /KTM1 HTTP/1.0"))
        // The mountpoint request must carry Basic authorization built from the user and password
        // given to connectNtrip.
        assertTrue(request.contains("Authorization: Basic dXNlcjpwYXNz"))
        val forwarded = synchronized(receiver.written) { receiver.written.toByteArray() }
        // Whatever the service writes before the corrections is ignored, but the last rtcm.size
        // bytes must match both frames exactly, the empty one included.
        assertTrue(forwarded.toList().takeLast(rtcm.size) == rtcm.toList())
        assertEquals("TRM57971.00", RtcmAntennaManager.antenna.name)
        assertEquals(66.2, RtcmAntennaManager.antenna.up, 1e-9)
    }
}
