/*
 * Watches an RTCM byte stream for antenna descriptor messages (types 1007 and 1008) and keeps the
 * current antenna model matched to the name the receiver reports. feed hands bytes to a state
 * machine that finds the 0xD3 preamble, reads the length, collects the body plus three trailing
 * bytes and wraps the frame in an RtcmMessage. Names are looked up in a table loaded from the
 * antennas.csv asset at first use, falling back to defaultAntenna. Parser state persists, so a
 * frame may span several feed calls.
 */
package antenna

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import np.com.softwel.nwash_wq.App

object RtcmAntennaManager {
    interface AntennaListener{
        fun onAntennaChanged()
    }
    val defaultAntenna = AntennaModel("ADVNULLANTENNA","G01",0.0,0.0,0.0)
    var antenna: AntennaModel = defaultAntenna
    val supportedReceivers = arrayOf("u-blox RTK","SparkFun RTK Surveyor", "SW Maps GNSS")
    var isEnabled = false
    private var parserState = ParserState.Preamble
    private val buffer = ArrayList<Byte>()
    private var messageLength = 0
    private var byteCount = 0
    private val antennaModels = ArrayList<AntennaModel>()
    private val listeners = ArrayList<AntennaListener>()
    init {
        loadAntennaModels()
    }
    fun addListener(listener: AntennaListener){
        listeners.add(listener)
    }
    fun removeListener(listener: AntennaListener){
        listeners.remove(listener)
    }

    fun handleAntennaDescriptor(msg:RtcmMessage){
        when (msg.messageType){
            1007, 1008 -> {
                // payload ends before the 3 trailing CRC bytes
                val payloadEnd = msg.bytes.size - 3
                // The name-length byte sits at index 6, after the 3-byte header and the bytes
                // holding the message type; shorter payloads are ignored.
                if (payloadEnd < 7) return
                val antennaIdLength =  msg.bytes[6].toInt()
                Log.e("RTCM","1007 Ant ID Length: $antennaIdLength")
                // Rejects a length that would read past the payload: with length 5 the name is
                // bytes 7..11, so payloadEnd must be at least 12.
                if (antennaIdLength < 0 || 7 + antennaIdLength > payloadEnd) return
                var antennaName = ""
                for(i in 0..<antennaIdLength){
                    antennaName += msg.bytes[7+i].toInt().toChar()
                }
                Log.e("RTCM","Antenna Model $antennaName")

                    // This comparison is case sensitive while findAntennaModel is not, so a name
                    // that differs only in case still triggers a lookup.
                    if (!antenna.name.equals(antennaName)) {
                        antenna = findAntennaModel(antennaName) ?:defaultAntenna
                    }
                // Listeners are notified after every descriptor, even when the antenna stayed the
                // same.
                for(l in listeners){
                    try {
                        l.onAntennaChanged()
                    }catch (ex:Exception){
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
    fun findAntennaModel(name: String) : AntennaModel?{
        val models = antennaModels.filter { it.name.equals(name,true) }
        // Among the case-insensitive name matches, prefers the one whose frequency ends in "01",
        // otherwise takes the first; returns null when nothing matches.
        return models.firstOrNull() { it.frequency.endsWith("01") }?:models.firstOrNull()
    }
    fun parseByte(b: Byte){
        if(parserState == ParserState.Preamble){
            if(b.toInt().and(0xFF)!=0xD3) return
            buffer.clear()
            buffer.add(b)
            parserState = ParserState.Length
        }else if(parserState == ParserState.Length){
            buffer.add(b)
            // Once header bytes 1 and 2 are in, the length is their low 10 bits, so 0x00 0x13
            // gives 19. byteCount then counts body bytes against it.
            if(buffer.size>=3){
                parserState = ParserState.Message
                // 10-bit message length taken from header bytes 1 and 2
                messageLength = ((buffer[1].toInt().and(0xFF) shl 8) or buffer[2].toInt().and(0xFF)).and(0x03FF)
                byteCount = 0
                // An empty body skips straight to collecting the three trailing bytes.
                if (messageLength == 0) parserState = ParserState.CRC
            }
        }else if(parserState == ParserState.Message){
            buffer.add(b)
            byteCount++
            if(byteCount == messageLength){
                parserState = ParserState.CRC
            }
        }else if(parserState == ParserState.CRC){
            buffer.add(b)
            //3 bytes of header, message length and 3 bytes of crc
            if(buffer.size == (messageLength+6)){
                parserState = ParserState.Preamble
                val msg = RtcmMessage(buffer)
                Log.e("RTCM","RTCM Message ${msg.messageType}")
                if(msg.messageType == 1007 || msg.messageType == 1008){
                    handleAntennaDescriptor(msg)
                }

            }
        }

    }
    fun feed(msg: ByteArray){
        // Bytes that arrive while disabled are dropped without advancing the parser.
        if(!isEnabled) return
        for(b in msg) parseByte(b)

    }

    fun loadAntennaModels() {
        val reader = BufferedReader(InputStreamReader(App.AppContext.assets.open("antennas.csv")))
        var line = reader.readLine()
        while(line!=null){
            // Each line needs at least two text fields followed by three numbers. A short line or
            // a non-numeric field throws, and the exception escapes from the object's
            // initialization.
            val f = line.split(",")
            val model = AntennaModel(f[0],f[1],
                f[2].toDouble(),
                f[3].toDouble(),
                f[4].toDouble()
                )
            antennaModels.add(model)
            line = reader.readLine()
        }
        reader.close()
    }
}
