/*
 * Describes one satellite from an NMEA GSV sentence and normalizes its number into a constellation
 * letter plus a per-constellation PRN. The constructor picks the constellation from the sentence's
 * talker prefix, and for GPGSV or GNGSV from the PRN range, rewriting the PRN as it goes.
 * Unmatched sentences, and PRNs outside every listed range, keep the default letter G and the PRN
 * as given. Usage flags and timestamps are plain mutable fields.
 */
package antenna

class Satellite(nmeaSrc:String,prn : Int,val azimuth:Double,val elevation:Double,val snr:Int) {
    var prn = prn
        private set
    private val nmeaSentence = nmeaSrc
    var constellation = "G"
        private set
    var isUsed = false
    var firstSeen : Long = 0
    var lastSeen : Long = 0
    init {
        when(nmeaSentence){
            "GPGSV","GNGSV" -> {
                // Ranges are tested in order, so 200 counts as QZSS (Q8) before the Beidou range
                // is reached.
                if (this.prn in 0..32) {
                    constellation = "G" //GPS
                } else if (this.prn in 33..64) {
                    // Numbers 33..64 are shifted by 87 into 120..151, so 33 becomes S120.
                    constellation = "S" //SBAS
                    //Fix SBAS Satellites
                    this.prn += 87
                } else if (this.prn in 120..150) {
                    constellation = "S" // SBAS
                } else if (this.prn in 193..200) {
                    // QZSS
                    constellation = "Q"
                    // 193, 194, 195 and 199 map to Q1, Q2, Q4 and Q3, and the others subtract 192,
                    // so 197 becomes Q5.
                    this.prn = when(this.prn){
                        193 -> {1}
                        194 -> {2}
                        195 -> {4}
                        199 -> {3}
                        else -> {
                            this.prn - 192
                        }
                    }
                } else if (this.prn in 200..235) {
                    // Beidou
                    constellation = "B"
                    // Keeps the last two digits, so 201 becomes B1.
                    this.prn = this.prn % 100
                } else if (this.prn in 401..437) {
                    // Beidou
                    constellation = "B"
                    this.prn = this.prn % 100
                } else if (this.prn in 301..336) {
                    // Galileo
                    constellation = "E"
                    this.prn = this.prn % 100
                } else if (this.prn in 65..96) {
                    constellation = "R" //Glonass
                }
            }
            "GLGSV" -> constellation = "R" //Glonass
            "GAGSV" -> {
                constellation = "E" //Galileo
                // Strips a hundreds prefix, so 301 becomes E1, while 5 stays 5.
                this.prn %= 100
            }
            "QZGSV","GQGSV" -> {
                // QZSS
                constellation = "Q"
                if (this.prn in 193..200) {
                    this.prn = when(this.prn){
                        193 -> {1}
                        194 -> {2}
                        195 -> {4}
                        199 -> {3}
                        else -> {
                            this.prn - 192
                        }
                    }
                }
            }
            "PQGSV" -> {
                // Beidou
                constellation = "B"
                this.prn = this.prn % 100
            }
            "BDGSV" -> {
                // Beidou
                constellation = "B"
                this.prn = this.prn % 100
            }
            "GBGSV" -> {
                // Beidou
                constellation = "B"
                this.prn = this.prn % 100
            }
        }
    }
    val constellationIndex : Int
        get() = when(constellation){
            "G" -> {0}
            "S" -> {1}
            "E" -> {2}
            "B" -> {3}
            "I" -> {4}
            "Q" -> {5}
            "R" -> {6}
            else -> {7}
        }

    /**
     * Letter followed by the normalized PRN, such as "S120" or "E1".
     */
    val label : String
        get() = "$constellation$prn"
    val isBeidou: Boolean
        get() = constellation=="B"
    val isGlonass: Boolean
        get() = constellation=="R"
    val isGalileo: Boolean
        get() = constellation=="E"
    val isQzss : Boolean
        get() = constellation=="Q"

}
