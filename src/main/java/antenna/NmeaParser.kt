package antenna

import android.location.Location
import android.location.LocationManager
import android.util.Log

import geoid.GeoidManager

import app.map.MapController
import app.storage.AppUtils

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

import np.com.softwel.nwash_wq.gps.GnssConnectionService

object NmeaParser {

    /** Last recording interval reported by the receiver */
    private var lastRECInterval: Long = 0

    /** Latitude in decimal degrees */
    var latitude = 0.0
        private set

    /** Longitude in decimal degrees */
    var longitude = 0.0
        private set

    /** Altitude in meters */
    var altitude = 0.0
        private set

    /** Geoid separation with respect to WGS84 in [m] */
    private var geoidSeparation = 0.0

    /** Antenna offset with respect to ground in [m] */
    var antennaOffset = 0.0

    private var isInternal = false

    /** Last location reception time by the internal receiver, in milliseconds */
    private var internalLastFixTime: Long = 0

    /** Time of the last fix from the GPS provider, in milliseconds */
    private var receiverLastFixTime: Long = 0

    /** Time of the last fix, in milliseconds since the epoch */
    var lastFixTimestamp = 0L
        private set

    /** Latitude error std. deviation in meters */
    var latitudeErrorStd = 0.0
        private set

    /** Longitude error std. deviation in meters */
    var longitudeErrorStd = 0.0
        private set

    /** Altitude estimation error std. deviation in meters. */
    private var altitudeErrorStd = 0.0

    /** True if last GPS fix was from wifi or mobile network */
    var networkFix = false
        private set

    /** True once a GSA sentence has been received */
    var gsaSentenceReceived: Boolean = false
        private set

    /** True once a GPGSA or GNGSA sentence has been received */
    private var gnssGsaReceived: Boolean = false

    var fixType = FixType.Invalid

    private var satellitesUsed = 0

    /** Position Dilution Of Precision */
    var pdop = 0.0
        private set

    /** Horizontal Dilution Of Precision */
    var hdop = 0.0
        private set

    /** Vertical Dilution Of Precision */
    var vdop = 0.0
        private set
    var speed = 0.0
        private set
    var course = 0.0
        get() = if (source != AntennaType.Internal && 0.0 != field) field else {
            HeadingSensorHolder.instance.bearing.toDouble()
        }
        private set

    /** Receiver Mode */
    var receiverMode = ""
        private set

    var lastSentence = ""
        private set

    private var buffer = ""
    private val listeners = ArrayList<LocationListener>()

    /**
     * Selecting an external source stops the internal provider, and selecting Internal restarts
     * it.
     */
    var source = AntennaType.Internal
        set(value) {
            field = value
            if (source != AntennaType.Internal) {
                LocationProvider.stop()
            } else {
                LocationProvider.start()
            }
        }

    private val satellites = HashMap<String, Satellite>()
    private fun parseGga(tokens: Array<String>) {
        // GGA positions are only used from external receivers; internal positions arrive through
        // onLocation.
        if (source == AntennaType.Internal) return
        val nmeaQual = try {
            // An unparsable quality field counts as 0 and is mapped by FixType.fromCode.
            tokens[6].toInt()
        } catch (ex: Exception) {
            0
        }
        fixType = FixType.fromCode(nmeaQual)
        if (source == AntennaType.Internal && fixType == FixType.Invalid) return

        latitude = parseLatitude(tokens[2], tokens[3])
        longitude = parseLongitude(tokens[4], tokens[5])
        satellitesUsed = if (tokens[7] != "") tokens[7].toInt() else 0
        altitude = if (tokens[9] != "") tokens[9].toDouble() else 0.0
        geoidSeparation = if (tokens[11] != "") tokens[11].toDouble() else 0.0
        // An invalid fix zeroes the position, yet in the external branch listeners are still
        // notified with it.
        if (fixType == FixType.Invalid) {
            latitude = 0.0
            longitude = 0.0
            altitude = 0.0
            speed = 0.0
        }


        // With an NTRIP connection and an RTK fix, add the antenna offset for supported receivers
        if (GnssConnectionService.isNtripConnected) {
            if (RtcmAntennaManager.isEnabled && (fixType == FixType.RtkFix || fixType == FixType.RtkFloat) &&
                GnssConnectionService.gnssReceiver!!.model.name in RtcmAntennaManager.supportedReceivers) {
                // The antenna offset is in millimetres, e.g. 1500 mm adds 1.5 m. It applies only
                // to RTK fix or float while NTRIP is connected.
                altitude += RtcmAntennaManager.antenna.up / 1000.0
            }
        }

        val offsetAltitude = adjustedAltitude
        val geoidOffset = GeoidManager.getOffset(latitude, longitude,   adjustedAltitude)
        // GGA does not set lastFixTimestamp; the time comes from the last parsed RMC.
        val point = GeoPoint(
                latitude, longitude, offsetAltitude, geoidOffset,           // coordinates
                lastFixTimestamp, lastFixTimestamp,                         // timestamp
                speed, fixType,                                             // movement
                course, antennaOffset,                                      // geometry
                horizontalAccuracy, verticalAccuracy                        // accuracy
        )
        networkFix = false

        // If no map controller is registered, register the map layer's listeners.
        if(listeners.count { it is MapController } == 0) {
            AppUtils.getMapLayer()?.registerListeners()
        }

        if (source == AntennaType.Internal) {
            if (point.fixType != FixType.Invalid) {
                internalLastFixTime = System.currentTimeMillis()
                Log.v("LOCATION", "Internal NMEA GPS Location sent!")
                listeners.forEach { it.onPointChanged(point) }
                buildGgaSentence()
            }
        } else {
            listeners.forEach { it.onPointChanged(point) }
            if (point.fixType!=FixType.Invalid) {
                buildGgaSentence()
            }
        }
    }


    private fun parseGsa(tokens: Array<String>) {
        val now = System.currentTimeMillis()
        try {
            // A 20-token GSA carries the system ID at index 18: header, mode, fix, 12 IDs (3..14),
            // PDOP, HDOP, VDOP, system ID, checksum. IDs 0 and 1 both map to GPGSA, and unknown
            // IDs keep GNGSA.
            val gnssSys = if (tokens.size == 20) tokens[18].toIntOrNull() ?: 0 else 0
            val type = tokens[0].replace("$", "").let {
                if (it != "GNGSA") it else when (gnssSys) {
                    0, 1 -> "GPGSA"
                    2 -> "GLGSA"
                    3 -> "GAGSA"
                    4 -> "GBGSA"
                    else -> it
                }
            }
            for (j in 3..14) {
                val id = tokens[j].toIntOrNull() ?: continue
                val label = constellationKey(type, id)
                satellites[label]?.isUsed = true
                // firstSeen is refreshed every time a GSA lists the satellite. The loop below
                // clears isUsed once no GSA has listed it for 10 s.
                satellites[label]?.firstSeen = now
            }
            // GP/GN DOP values take priority. Other constellations' DOP is used only until the
            // first GP/GN GSA arrives, after which they no longer overwrite it.
            if (type == "GPGSA" || type == "GNGSA") {
                pdop = tokens[15].toDouble()
                hdop = tokens[16].toDouble()
                vdop = tokens[17].toDouble()
                gnssGsaReceived = true
            } else if (!gnssGsaReceived) {
                pdop = tokens[15].toDouble()
                hdop = tokens[16].toDouble()
                vdop = tokens[17].toDouble()
            }
        } catch (ex: Exception) {
        }

        // Unmark used satellites if no more data is being received
        for (key in satellites.keys) {
            val satellite = satellites[key]!!
            if (satellite.isUsed && satellite.firstSeen < now - 10000) {
                satellite.isUsed = false
            }
        }
    }

    private fun parseGst(tokens: Array<String>): String {
        try {
            // Fields 6, 7 and 8 are read in order, so a failure keeps the earlier assignments and
            // skips the rest.
            latitudeErrorStd = tokens[6].toDouble()
            longitudeErrorStd = tokens[7].toDouble()
            altitudeErrorStd = tokens[8].toDouble()
        } catch (ex: Exception) {
        }
        return "GST"
    }

    private fun parseGsv(tokens: Array<String>): String {
        val type = tokens[0].replace("$", "")
        val totalSentences = tokens[1].toInt()
        val sentenceNumber = tokens[2].toInt()
        // Tokens are the header, total, sentence number and count (4), then 4 per satellite, then
        // the checksum (1). With 4 satellites that is 21 tokens, or 22 with a trailing signal ID,
        // and (22 - 5) / 4 still gives 4.
        val satCount = tokens.size.minus(5) / 4 // amount of trailing sat fields

        // Only the signals 0, 1 and 7 are processed
        val signalId = if (tokens.size == satCount * 4 + 6 && tokens[tokens.size - 2] != "")
            tokens[tokens.size - 2].toInt() else 1

        if (signalId != 0 && signalId != 1 && signalId != 7) {
            return "GSV"
        }

        val timestamp = System.currentTimeMillis()

        // Process all sats reported
        for (j in 0..<satCount) {
            val k = 4 + j * 4
            if (tokens[k].isEmpty() || tokens[k + 1].isEmpty() || tokens[k + 2].isEmpty() || tokens[k + 3].isEmpty()) {
                // It is not a valid satellite description, it may be empty
            } else {
                val prn = tokens[k].toInt()
                val elevation = tokens[k + 1].toDouble()
                val azimuth = tokens[k + 2].toDouble()
                val snr = tokens[k + 3].toInt()
                val sat = Satellite(type, prn, azimuth, elevation, snr)
                sat.lastSeen = timestamp
                // GSV carries no usage data, so the new entry inherits isUsed and firstSeen before
                // it replaces the old one.
                satellites[sat.label]?.let {
                    // Add data preserving data not repeated
                    // with every emission
                    sat.isUsed = it.isUsed
                    sat.firstSeen = it.firstSeen
                }
                satellites[sat.label] = sat
            }
        }

        // If this sentence is the last of the series of a GNSS system
        // clean up old entries and notify the listeners
        if (sentenceNumber == totalSentences) {
            // Runs only on the last sentence of a series. Entries not refreshed by any GSV for 10
            // s are dropped.
            val obsoleteSats = satellites.filterValues { it.lastSeen < timestamp - 10000 }
            obsoleteSats.keys.forEach { satellites.remove(it) }
            listeners.forEach { it.onReset() }
        }
        return type
    }

    private fun parseRmc(tokens: Array<String>) {
        // Check if fix is reliable
        if (tokens[2] == "V") return  // Void indicator: Fix lost or invalid

        var time = tokens[1]
        val date = tokens[9]
        val courseOverGround = tokens[8].toDoubleOrNull() ?: 0.0
        val speedKnots = tokens[7].toDoubleOrNull() ?: 0.0

        // tokens[8] is stored as course and tokens[7] as speed in knots. For example, 10 kn *
        // 0.51444444 = 5.144 m/s.
        course = courseOverGround
        speed  = speedKnots * 0.51444444

        // Pads the time to hhmmss.SSS to match the pattern: "123519.5" becomes "123519.500" and
        // "123519" becomes "123519.000".
        if(time.contains(".")){
            if(time.length<10){
                while (time.length < 10){ // Ensure 10 characters
                    time += "0"
                }
            }
        } else {
            time += ".000"
        }

        val df: DateFormat = SimpleDateFormat("ddMMyyHHmmss.SSS", Locale.ROOT)
        df.timeZone = TimeZone.getTimeZone("UTC")
        try {
            val dt = df.parse(date + time) // can be null
            // A null parse result sets the timestamp to 0.
            lastFixTimestamp = dt?.time ?: 0
        } catch (ex: ParseException) {
            // Unparsable time, the last timestamp is kept
        }
    }

    /**
     * OFF and ERROR need no interval field. Otherwise a missing or non-numeric interval throws and
     * listeners are not notified.
     */
    private fun parseRec(tokens: Array<String>) {
        receiverMode = tokens[1]
        if (receiverMode == "OFF") {
            lastRECInterval = 0L
        } else if (tokens[1] == "ERROR") {
            lastRECInterval = 0L
        } else {
            lastRECInterval = tokens[2].toLong()
        }

        listeners.forEach {
            it.onFileReceived(receiverMode, lastRECInterval)
        }

    }

    val verticalAccuracy: Double
        get() = if (source == AntennaType.Internal) {
            LocationProvider.verticalAccuracy
        } else altitudeErrorStd

    fun feedBytes(data: ByteArray) {
        for (b in data) {
            val ch = b.toInt().toChar()
            // '$' always starts a new sentence and discards any partial one.
            if (ch == '$') {
                buffer = ""
                buffer += ch
            } else if (ch == '\r' || ch == '\n') {
                // Look for '$' and take it from there
                val start = buffer.indexOf("$")
                if (start >= 0) {
                    val gpsSentence: String = buffer.substring(start)

                    // A sentence is passed on only when '*' sits exactly three characters from the
                    // end, so the two checksum digits must be the last characters before the CR or
                    // LF.
                    if (gpsSentence.lastIndexOf('*') == gpsSentence.length-3) {
                        processSentence(AntennaType.External, gpsSentence)
                    }
                }
                buffer = ""
            } else {
                buffer += ch
            }
        }
    }

    /**
     * Parse latitude string into degrees.
     * WARNING: While latitude format (string) is `ddmm.mmmm`
     *          where `dd` are degrees, `mm.mmmm` are minutes
     *          , the value returned, is in XX.YYYYY degrees
     *          latitude where `XX` are degrees and `YYYYY`
     *          fraction of 1 degree.
     *
     * @param lat string to parse
     * @param hem string hemisphere to convert to sign
     * @return double representing degrees latitude
     */
    fun parseLatitude(lat: String?, hem: String?) : Double {
        if (lat == null || hem == null || lat == "" || hem == "") {
            return 0.0
        }
        // 1. Divide by 100 to get minutes in decimals
        // 2. Use floor to keep the integer part of the
        // degrees expressed as 2 decimals (XYY)
        // 3. Decimals of the degrees are the decimals
        // of the leftover minutes divided by 100 (MM.NNN
        // => (MM + 0.NNNN) / 100 and convert the result
        // to degrees by dividing 0.6, as
        // 60 minutes is for 1 degree)
        // 4. Sum to get the degrees
        // (XYY.YYYY)
        var nmeaLat = lat.toDouble()
        // Example: "4807.038" gives 48.07038, floor 48, then 0.07038 / 0.6 = 0.1173, so 48.1173.
        // Empty input returns 0.0.
        nmeaLat /= 100.0
        val fixInt = floor(nmeaLat)
        nmeaLat = fixInt + (nmeaLat - fixInt) / 0.6
        if ("S" == hem) {
            nmeaLat *= -1.0
        }
        return nmeaLat
    }

    /**
     * Parse longitude string into degrees.
     * WARNING: While longitude format (string) is `dddmm.mmmm`
     *          where `ddd` are degrees, `mm.mmmm` are minutes
     *          , the value returned, is in XXX.YYYYY degrees
     *          longitude where `XXX` are degrees and `YYYYY`
     *          fraction of 1 degree.
     *
     * @param lon string to parse
     * @param hem string hemisphere to convert to sign
     * @return double representing degrees longitude
     */
    fun parseLongitude(lon: String?, hem: String?) : Double {
        if (lon == null || hem == null || lon == "" || hem == "") {
            return 0.0
        }
        // 1. Divide by 100 to get minutes in decimals
        // 2. Use floor to keep the integer part of the
        // degrees expressed as 3 decimals (XYZ)
        // 3. Decimals of the degrees are the decimals
        // of the leftover minutes divided by 100 (MM.NNN
        // => (MM + 0.NNNN) / 100 and convert the result
        // to degrees by dividing 0.6, as
        // 60 minutes is for 1 degree)
        // 4. Sum to get the degrees
        // (XYZ.YYYY)
        var nmeaLon = lon.toDouble()
        // Example: "01131.000" gives 11.31, so 11 + 0.31 / 0.6 = 11.516667, negated for W.
        nmeaLon /= 100.0
        val fixInt = floor(nmeaLon)
        nmeaLon = fixInt + (nmeaLon - fixInt) / 0.6
        if ("W" == hem) {
            nmeaLon *= -1.0
        }
        return nmeaLon
    }

    /**
     * Validate a sentence, checksum and syntax and process it in parser.
     * @param source where location originates
     * @param gpsSentence full NMEA sentence
     */
    fun processSentence(source: AntennaType, gpsSentence: String?) {
        // Sentences from the source that is not selected are dropped. isInternal then follows the
        // last accepted sentence and decides whether adjustedAltitude subtracts the antenna
        // offset.
        if (source != this.source) {
            // Discard position
            return
        }
        this.isInternal = (source == AntennaType.Internal)
        Log.v("NMEA", gpsSentence ?: "")
        if (gpsSentence == null) return
        if (!isChecksumValid(gpsSentence)) return


        // Add missing lf and cr
        val dataWithLfCr = gpsSentence.replace("\r", "").replace("\n", "") + "\r\n"
        // Check sentence termination
        val p = Pattern.compile("\\$([^*$]*)\\*([0-9A-F][0-9A-F])?\r\n")

        val m = p.matcher(dataWithLfCr)
        if (!m.matches()) return

        // split dataWithLfCr to tokens
        val tokens = dataWithLfCr
                .split("[,*]".toRegex())
                .run {
                    // Fields are addressed by index: tokens[0] is "$" plus talker and type, and
                    // the last token holds the checksum followed by CRLF.
                    subList(0, indexOfLast { it.isNotEmpty() } + 1)
                }.toTypedArray()

        try {
            // Dispatch is by suffix, so any talker ID (GP, GN, GL, ...) reaches the same parser.
            // Index or number errors are logged and the sentence dropped, but fields set before
            // the failure keep their new values.
            if (tokens[0].endsWith("GGA"))
                parseGga(tokens)
            else if (tokens[0].endsWith("GSA")) {
                //tokens[0] = "GNGSA" or "GPGSA" or "GLGSA"
                gsaSentenceReceived = true
                parseGsa(tokens)
            }
            else if (tokens[0].endsWith("RMC"))
                parseRmc(tokens)
            else if (tokens[0].endsWith("GSV"))
                parseGsv(tokens)
            else if (tokens[0].endsWith("GST"))
                parseGst(tokens)
            else if (tokens[0].endsWith("REC"))
                parseRec(tokens)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeListener(lis: LocationListener) {
        listeners.remove(lis)
    }

    /**
     * Only satellites and the fix type are reset; position, DOP and timestamps keep their values.
     */
    fun clear() {
        satellites.clear()
        fixType = FixType.Invalid
    }

    fun computeChecksum(msg: String): String {
        try {
            var checkSum = 0
            var i = if (msg.startsWith("$")) 1 else 0
            while (i < msg.length) {
                checkSum = checkSum xor msg[i].code
                i++
            }
            return "%02X".format(checkSum)
        } catch (ex: Exception) {
            // Just ignore
        }
        return "00"
    }

    fun buildGgaSentence() { try {

        val sdfU = SimpleDateFormat("HHmmss", Locale.ROOT)
        sdfU.timeZone = TimeZone.getTimeZone("UTC")

        var engine = "GP"
        val time: String = sdfU.format(Date(System.currentTimeMillis()))
        var latAbs = latitude
        var longAbs = longitude
        var alt = altitude
        // A position of exactly 0,0 is treated as no position and replaced by the provider's last
        // location. If that is null, the outer catch leaves lastSentence unchanged.
        if (latAbs == 0.0 && longAbs == 0.0) {
            val loc = LocationProvider.lastLocation!!
            latAbs = loc.latitude
            longAbs = loc.longitude
            alt = loc.altitude
        }

        val lat = abs(latAbs)
        val long = abs(longAbs)

        val latDeg: Int = floor(lat).toInt()
        val longDeg: Int = floor(long).toInt()

        val dfsymb = DecimalFormatSymbols(Locale.US)
        val dfSeven = DecimalFormat("00.0000", dfsymb)
        val dfOne = DecimalFormat("0.0", dfsymb)
        val dfTwo = DecimalFormat("00", dfsymb)
        val dfThree = DecimalFormat("000", dfsymb)

        // Example: 48.1173° gives 48 degrees and 0.1173 * 60 = 7.038, formatted as "07.0380", so
        // latDegMin is "4807.0380".
        val latMin: String = dfSeven.format((lat - latDeg) * 60)
        val longMin: String = dfSeven.format((long - longDeg) * 60)
        val latDegMin: String = dfTwo.format(latDeg.toLong()) + latMin
        val longDegMin: String = dfThree.format(longDeg.toLong()) + longMin

        // A coordinate of exactly 0 is written as S or W. Quality 4, 10 satellites and HDOP 1 are
        // fixed values, whatever the actual fix.
        var gga = engine+"GGA," + time + "," + latDegMin + "," + (if (latAbs > 0) "N" else "S") +
                "," + longDegMin + "," + (if (longAbs > 0) "E" else "W") +
                "," + "4,10,1,"+dfOne.format(alt)+
                ",M,1,M,3,0"

        lastSentence = "$" + gga + "*" + computeChecksum(gga) + "\r\n"

    } catch(ex: Exception){
        // If this happens, probably it has issues with parsing the number
    } }

    fun onLocation(loc: Location): Boolean {
        if (source != AntennaType.Internal)
            return false
        if(loc.provider == LocationManager.GPS_PROVIDER) {
            receiverLastFixTime = loc.time
            networkFix = false
        } else {
            // Stop using the net for 10 seconds after receiving a fix
            if (loc.time - receiverLastFixTime < 10000) {
                return false
            }
            networkFix = true
        }

        latitude = loc.latitude
        longitude = loc.longitude
        altitude = loc.altitude
        // Internal fixes carry no separation term, so adjustedAltitude uses the raw altitude.
        geoidSeparation = 0.0
        lastFixTimestamp = loc.time
        speed = loc.speed.toDouble()
        fixType = FixType.Single

        val offsetAltitude = adjustedAltitude
        val geoidOffset = GeoidManager.getOffset(latitude, longitude, adjustedAltitude)
        val point = GeoPoint(   // coordinates
                latitude, longitude, offsetAltitude, geoidOffset,
                (lastFixTimestamp), (lastFixTimestamp),     // timestamp
                speed, fixType,                             // movement
                course, antennaOffset,                      // geometry
                horizontalAccuracy, verticalAccuracy        // accuracy
        )
        Log.v("LOCATION", "Internal GPS Location sent!")
        listeners.forEach { it.onPointChanged(point) }


        buildGgaSentence()

        return true
    }

    fun addListener(lis: LocationListener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (listeners.contains(lis)) return
        listeners.add(lis)
    }

    /**
     * NMEA data has a checksum, calculated by [computeChecksum] that is used to validate each sentence received.
     * This function checks that the checksum in the NMEA sentence matches the contents of the message.
     */
    fun isChecksumValid(msg: String): Boolean {
        try {
            val cksParts = msg.split("*")
            if (cksParts.size < 2) {
                // TOTAL SENTENCES JUNK
                return false
            }
            // Flush white spaces and '$' if it's the case.
            val chars = cksParts[0].trim()
            val ckSum = cksParts[1].trim()

            var check = 0
            var i = if (chars.startsWith("$")) 1 else 0
            while (i < chars.length) {
                check = check xor chars[i].code
                i++
            }

            // The checksum is the XOR of every character between '$' and '*'. trim() removes the
            // CRLF after the digits, and non-hex digits throw, which yields false.
            return check == ckSum.toInt(16)
        } catch (ex: java.lang.Exception) {
            Log.w("NMEA", "Checksum Error: $msg")
            // just ignore it...
        }
        return false
    }

    /** The horizontal accuracy in meters */
    val horizontalAccuracy: Double
        get() = if (source == AntennaType.Internal)
            LocationProvider.horizontalAccuracy
        else sqrt(
            latitudeErrorStd * latitudeErrorStd + longitudeErrorStd * longitudeErrorStd)

    val adjustedAltitude: Double
        get() {
            // Example for an external source: 100 m + 30 m separation - 2 m offset = 128 m.
            val rawAltitude = altitude + geoidSeparation
            return if (isInternal) rawAltitude else rawAltitude - antennaOffset
        }

    /**
     * Returns Satellites used in FIX
     *
     * @return integer
     */
    fun countFixedSatellites(): Int {
        var fixedSatellites = 0
        satellites.forEach { entry ->
            if (entry.value.isUsed) {
                fixedSatellites++
            }
        }
        return fixedSatellites
    }

    /**
     * Returns the total sats reported in sky view, even if not used.
     *
     * @return integer
     */
    val satelliteCount: Int
        get() = satellites.size

    /**
     * Returns the live list, so changes made through it affect notification directly.
     */
    val listenerList: ArrayList<LocationListener>
        get() = listeners

    /**
     * Returns the live map used by the parsers.
     */
    val satelliteMap: HashMap<String, Satellite>
        get() = satellites

}

/**
 * Labels must equal the keys GSV stored for the same satellite, or isUsed is never set. Examples:
 * GP/GN 35 gives "S122", 305 gives "E5", 412 gives "B12", and 200 matches the QZSS range first,
 * giving "Q8".
 */
private fun constellationKey(sentenceType: String, satId: Int): String {
    when (sentenceType) {
        "GPGSA", "GNGSA" -> {
            return when (satId) {
                // GPS
                in 0..<33 -> "G$satId"
                // WAAS
                in 33..<65 -> "S${120 + satId - 33}"
                // QZSS-L1C,L1CA
                in 120..<151 -> "S$satId"
                // QZSS-L1S
                in 193..200 -> when(satId) {
                    193 -> "Q1"
                    194 -> "Q2"
                    195 -> "Q4"
                    199 -> "Q3"
                    else -> "Q${satId - 192}"
                }
                // Beidou-B1C
                in 200..<241 -> "B${satId - 200}"
                // Beidou-B2a
                in 401..<438 -> "B${satId - 400}"
                // GALILEO
                in 301..<337 -> "E${satId - 300}"
                // GLONASS
                in 65..<97 -> "R$satId"
                else -> "G$satId"
            }
        }

        "GLGSA" -> {
            // GLONASS
            return "R$satId"
        }

        "GAGSA" -> {
            // GALILEO
            return "E${satId % 100}"
        }

        "GBGSA", "BDGSA", "PQGSA" -> {
            // BeiDou
            return "B${satId % 100}"
        }

        "QZGSA" -> {
            return when (satId) {
                in 193..200 -> when(satId) {
                    193 -> "Q1"
                    194 -> "Q2"
                    195 -> "Q4"
                    199 -> "Q3"
                    else -> "Q${satId - 192}"
                }
                else -> "Q$satId"
            }
        }

        else -> {
            // GPS
            return "G$satId"
        }
    }
}
