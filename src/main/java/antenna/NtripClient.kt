/*
 * Runs an NTRIP client over a raw TCP socket on a background thread. start launches a connection
 * loop that sends an HTTP/1.0 GET for the mount point with Basic credentials. The loop then reads
 * correction bytes and hands each chunk to dataCallback and the listener. An "ICY 200 OK" reply
 * marks the start of streaming; after that, when useGga is set, the latest GGA sentence from
 * NmeaParser is sent and repeated every five seconds. stop closes the streams and the socket and
 * clears running, and a streaming session that ends while still running restarts itself.
 * SourceTableFetcher separately asks the caster's root for its list of mount point names.
 */
package antenna

import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

class NtripClient(
    val address: String, val port: Int, val mountPoint: String,
    val userName: String, val password: String,
    val useGga: Boolean
) {
    private var socket: Socket? = null
    /**
     * Wall-clock milliseconds of the last non-empty read.
     */
    var lastReadTime = 0L
    var input: InputStream? = null
    var output: DataOutputStream? = null
    /**
     * Neither start nor stop resets this count, so it keeps growing across reconnects.
     */
    var totalBytes: Long = 0
    /**
     * Guards the one-time GGA send after streaming begins, and is cleared by both start and stop.
     */
    private var ggaSent = false
    /**
     * Set once the caster answers ICY 200 OK, and it decides whether the finally block restarts
     * the session.
     */
    var streaming = false
    val connectTimeout = 10000
    var listener:NtripListener? = null
    /**
     * Cleared by stop, and the loop checks it on every pass.
     */
    var running =false
    /**
     * Time of the last GGA send, used to schedule the five-second resend.
     */
    var lastSentTime = 0L
    /**
     * Receives a copy of every non-empty chunk read from the socket, and does nothing by default.
     */
    var dataCallback: (data:ByteArray)->Unit = {data->

    }

    fun start(){
        ggaSent = false
        running=true
        // Each call spawns a new thread running a fresh ConnectionLoop.
        Thread(ConnectionLoop()).start()
    }

    fun stop() {
        // Closing the socket from another thread makes a blocked read throw, which ends the loop
        // through its catch and finally blocks.
        input?.close()
        output?.close()
        socket?.close()

        ggaSent = false
        running=false
        Log.e("TCP_SERVER","Connection closed")
        listener?.onClosed()
    }

    fun send(data: ByteArray): Boolean {
        // Write failures are swallowed and reported as false.
        return try {
            output?.write(data)
            Log.e("NTRIP", "Sent: " + String(data))
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun isSocketConnected(): Boolean {
        // isConnected alone stays true after close, so isClosed is checked as well.
        return socket != null && socket!!.isConnected && !socket!!.isClosed
    }

    inner class ConnectionLoop : Runnable {

        @Throws(IOException::class)
        fun sendRequestHeader() {
            // Credentials travel as HTTP Basic auth: user:password in Base64 without line breaks,
            // so user a with password b gives YTpi.
            val userPass = "$userName:$password"
            val userPassB64 = Base64.encodeToString(userPass.toByteArray(), Base64.NO_WRAP)
            val strings = ArrayList<String>()
            strings.add("GET /" + mountPoint + " HTTP/1.0")                 // Mount point
            strings.add("User-Agent: NTRIP SWMAPS")       // NTRIP client
            strings.add("Authorization: Basic $userPassB64")           // Authorization
            strings.add("Accept: */*")
            strings.add("Connection: close")
            var targetStr = ""
            for (line in strings) targetStr += line + "\r\n"
            // Each header line ends in CR LF, and an extra blank line ends the request header.
            targetStr += "\r\n"
            output?.write(targetStr.toByteArray(Charsets.US_ASCII))
            // credentials are masked in the log
            Log.e("NTRIP", targetStr.replace(userPassB64, "****"))
        }

        override fun run() {
            var buff = ByteArray(4096)
            var isServerConnected:Boolean
            try{
                streaming = false
                val destination = InetAddress.getByName(address)
                socket  = Socket(destination, port)
                Log.e("TCP_SERVER","Connection opened")
                socket!!.keepAlive = true
                socket!!.soTimeout=30000
                input = socket!!.getInputStream()
                output = DataOutputStream(socket!!.getOutputStream())
                sendRequestHeader()

                // onConnected fires once the TCP link is up, before the caster has accepted the
                // request.
                isServerConnected=socket?.isConnected?:false
                if (isServerConnected) listener?.onConnected()
                NmeaParser.buildGgaSentence()
                while (  socket?.isConnected==true ) {
                    // An external stop closes the socket and clears running, so the loop ends on
                    // its next pass.
                    if(!running) {
                        stop()
                        return
                    }
                    // Sends one GGA per session once streaming has begun and positions are
                    // requested.
                    if (useGga && streaming && !ggaSent) {
                        send(
                            NmeaParser.lastSentence
                                .toByteArray(Charsets.US_ASCII)
                        )
                        lastSentTime = System.currentTimeMillis()
                        ggaSent = true
                    }
                    if (useGga && streaming) {
                        // Resends after more than 5000 ms, so a send at t=0 is followed by one on
                        // the first pass after t=5000.
                        if ((System.currentTimeMillis() - lastSentTime) > 5 * 1000) {
                            send(
                                NmeaParser.lastSentence
                                    .toByteArray(Charsets.US_ASCII)
                            )
                            lastSentTime = System.currentTimeMillis()
                        }
                    }
                    var len=0
                    try{
                        len=input!!.read(buff)
                    }catch (ex:SocketTimeoutException){
                        ex.printStackTrace()
                    }
                    // A negative length means the server closed the stream.
                    if (len < 0) break

                    if (len > 0) {
                        // Copies only the bytes read, because the buffer is reused on the next
                        // pass.
                        val data = buff.copyOf(len)
                        dataCallback(data)
                        totalBytes += len
                        listener?.onBytesReceived(totalBytes)
                        lastReadTime = System.currentTimeMillis()
                        // Until streaming starts, each chunk is scanned as ASCII text for the
                        // caster's status reply.
                        if (!streaming) {
                            val ret = String(data, Charsets.US_ASCII)
                            if (ret.contains("401 Unauthorized")) {
                                listener?.onError("NTRIP Error. Check Username and Password.")
                                stop()
                            }
                            // On success the caster's position is sent right away and the resend
                            // timer starts from now.
                            if (ret.contains("ICY 200 OK")) {
                                streaming = true
                                send(
                                    NmeaParser.lastSentence
                                        .toByteArray(Charsets.US_ASCII)
                                )
                                lastSentTime = System.currentTimeMillis()
                            }
                        }
                    }
                }
            }catch(e:Exception){
                e.printStackTrace()
                // Errors are only reported while running, so a failure caused by stop closing the
                // socket stays quiet.
                if (running) listener?.onError("NTRIP Error. ${e.message}")
            }
            finally {
                // A session that reached streaming and was not stopped reconnects through start on
                // a new thread. Otherwise the client is stopped, which also notifies onClosed.
                if(running && streaming) {
                    stop()
                    start()
                }else {
                    stop()
                }
            }
            Log.e("NTRIP","Exit")
        }
    }

    /**
     * Fetches the caster's source table on a background task and passes the mount point names to
     * callback on the main thread.
     */
    class SourceTableFetcher(
        private val address: String,
        private val port: Int,
        private val callback: (ArrayList<String>) -> Unit
    ) : AsyncTask<String, Int, ArrayList<String>>() {
        override fun doInBackground(vararg p0: String?): ArrayList<String> {
            var strings = ArrayList<String>()
            strings.add("GET / HTTP/1.0")
            strings.add("User-Agent: NTRIP SWMAPS")
            strings.add("Accept: */*")

            try {
                val destination = InetAddress.getByName(address)
                val socket = Socket(destination, port)
                // A read that waits more than 10 seconds throws, which ends in an empty list.
                socket.soTimeout = 10000
                val inputStream = socket.getInputStream()
                val out = DataOutputStream(socket.getOutputStream())
                var targetStr = ""
                for (line in strings) targetStr += line + "\r\n"
                targetStr += "\r\n"
                out.write(targetStr.toByteArray(Charsets.US_ASCII))
                var buff = ByteArray(128)
                var len = 0
                var completeString = ""
                // Gathers the whole response until the server ends the stream.
                while (socket.isConnected && inputStream.read(buff).also { len = it } > 0) {
                    var data = buff.copyOf(len)
                    completeString += String(data, Charsets.US_ASCII)
                    Log.e("NTRIP", String(data, Charsets.US_ASCII))
                }
                inputStream.close()

                Log.e("NTRIP", "$completeString")
                // A reply that does not start with SOURCETABLE yields no mount points.
                if (!completeString.startsWith("SOURCETABLE")) {
                    return ArrayList()
                }
                var mountPoints = ArrayList<String>()
                var parts = completeString.split("\n").map { it.trim() }
                for (i in 0 until parts.size) {
                    if (parts[i].startsWith("STR;")) {
                        // The mount point name is the second semicolon field, so a line
                        // STR;ABC;... gives ABC.
                        mountPoints.add(parts[i].split(";")[1])
                    }
                }
                return mountPoints
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return ArrayList()
        }

        override fun onPostExecute(result: ArrayList<String>?) {
            // doInBackground always returns a list, so result is not null here.
            callback(result!!)
        }
    }
}
