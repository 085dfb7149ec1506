/*
 * Turns metric values, timestamps and coordinates into display strings. The chosen unit is read
 * from Config on every call, so a changed setting shows on the next format. Each unit switch
 * compares exact option strings and falls back to metres, square metres, m/s or six-decimal
 * degrees when none matches. Coordinate strings reuse formatAngle and UtmProjection, so they
 * follow the same angle setting.
 */
package app.storage

import java.text.DecimalFormat
import java.util.Date
import java.text.SimpleDateFormat
import app.geo.LatLng
import app.geo.projection.UtmProjection
import kotlin.math.abs

object UnitFormatter {
    /**
     * These patterns use the default locale's separators and HALF_EVEN rounding; the 00 and 000
     * patterns pad integers, so 5 prints as 05.
     */
    private val wholeFormat = DecimalFormat("0")
    private val twoDigitFormat = DecimalFormat("00")
    private val threeDigitFormat = DecimalFormat("000")
    private val oneDecimalFormat = DecimalFormat("0.0")
    private val twoDecimalFormat = DecimalFormat("0.00")
    private val threeDecimalFormat = DecimalFormat("0.000")
    private val fourDecimalFormat = DecimalFormat("00.0000")
    private val sixDecimalFormat = DecimalFormat("0.000000")
    private val eightDecimalFormat = DecimalFormat("0.00000000")

    /** Degrees in WKT and exports. */
    val coordinateFormat = DecimalFormat("0.00000000")

    /** Metres in WKT and exports. */
    val elevationFormat = DecimalFormat("0.000")

    /**
     * For DMS, 27.7172 gives 27°, then 0.7172×60 = 43.032 shown as 43', then 0.032×60 ≈ 1.920".
     * Parts come from %1, so callers pass absolute values, as formatLatLng does. The decimal forms
     * end with a space, but the fallback does not.
     */
    fun formatAngle(value: Double):String {
        when(Config.angleFormat()) {
            "Decimal Degrees" ->
                return "${eightDecimalFormat.format(value)}° "
            "Degrees, Minutes, Seconds" ->
                return "${twoDigitFormat.format(value.toInt())}° ${twoDigitFormat.format((value%1*60).toInt())}' "+"${threeDecimalFormat.format(value%1*60%1*60)}\" "
            "Degrees, Decimal Minutes" ->
                return "${twoDigitFormat.format(value.toInt())}° ${sixDecimalFormat.format(value%1*60)}' "
        }

        return "${sixDecimalFormat.format(value)}°"
    }


    fun formatDistance(len:Double):String {
        when(Config.distanceUnit()){
            "Meters, Kilometers" -> {
                // Thresholds are strict: exactly 1000 prints as 1000.000m and exactly 1 as 1000mm.
                // A value of 0.25 gives 250mm, and negative lengths also land in the millimetre
                // branch.
                if(len>1000){
                    return "${threeDecimalFormat.format(len/1000)}km";
                }else if(len>1){
                    return "${threeDecimalFormat.format(len)}m";
                }else{
                    return "${(len*1000).toInt()}mm";
                }
            }
            "Feet, Miles" -> {
                // Uses 0.3048 m per foot. 1609.344 m is exactly 5280 ft, so it prints as
                // 5280.000ft, while 0.1 m gives 3.937in.
                var v=len/0.3048;
                if(v>5280){
                    return "${threeDecimalFormat.format(v/5280)}mi";
                }else if(v>1){
                    return "${threeDecimalFormat.format(v)}ft";
                }else{
                    return "${threeDecimalFormat.format(v*12)}in";
                }
            }
        }
        return "${threeDecimalFormat.format(len)}m";
    }


    fun formatArea(area:Double):String {
        when(Config.areaUnit()){
            "Square Meters" -> {
                return "${threeDecimalFormat.format(area)}m²";
            }
            "Square Kilometers" -> {
                return "${threeDecimalFormat.format(area/1000000)}km²";
            }
            "Hectare" -> {
                return "${threeDecimalFormat.format(area/10000)}ha";
            }
            "Square Miles" -> {
                // Divisors are square metres per square mile and per acre: 10000 m² gives 0.004mi²
                // or 2.471ac.
                return "${threeDecimalFormat.format(area/2589988.110336)}mi²";
            }
            "Acre" -> {
                return "${threeDecimalFormat.format(area/4046.8564224)}ac";
            }
        }
        return "${threeDecimalFormat.format(area)}m²";
    }

    fun formatDate(time:Long):String{
        val date = Date(time);
        // A new SimpleDateFormat is built per call, using the device's default time zone and
        // locale.
        val format = SimpleDateFormat("MM/dd/yyyy");
        return format.format(date) ?: "";
    }

    /**
     * The precise and coarse forms differ only in decimals: 2 m gives 2.000m or 2.0m, and in feet
     * 6.562ft or 6.6ft.
     */
    fun formatLengthPrecise(len:Double):String{
        when(Config.lengthUnit()){
            "Meters" -> {
                return "${threeDecimalFormat.format(len)}m"
            }
            "Feet" -> {
                return "${threeDecimalFormat.format(len/0.3048)}ft";
            }
        }
        return "${threeDecimalFormat.format(len)}m"
    }
    fun formatLengthCoarse(len:Double):String {
        when(Config.lengthUnit()){
            "Meters" -> {
                return "${oneDecimalFormat.format(len)}m"
            }
            "Feet" -> {
                return "${oneDecimalFormat.format(len/0.3048)}ft";
            }
        }
        return "${oneDecimalFormat.format(len)}m"
    }

    /**
     * KB uses integer division, so 1536 gives "1 KB", while 1572864 gives "1.50 MB". The L keeps
     * 1024^4 from overflowing Int; sizes from 1 TiB up fall back to plain bytes.
     */
    fun formatFileSize(size:Long):String{
        if(size<1024){
            return "$size Bytes";
        }else if(size<1024*1024){
            return "${size/1024} KB";
        }else if(size<1024*1024*1024){
            return "${twoDecimalFormat.format(size/1024.0/1024.0)} MB";
        }else if(size<1024L*1024*1024*1024){
            return "${twoDecimalFormat.format(size/1024.0/1024.0/1024.0)} GB";
        }
        return "$size Bytes";
    }

    fun formatDistanceRounded(len:Double):String {
        when(Config.distanceUnit()){
            "Meters, Kilometers" -> {
                // Unlike formatDistance, this uses abs and >=, so -1500 gives -1.500km and exactly
                // 1000 gives 1.000km. There is no mm or inch branch.
                if(Math.abs(len) >= 1000){
                    return "${threeDecimalFormat.format(len/1000)}km";
                }else{
                    return "${threeDecimalFormat.format(len)}m";
                }
            }
            "Feet, Miles" -> {
                val v = len / 0.3048;
                if(Math.abs(v) >= 5280){
                    return "${threeDecimalFormat.format(v/5280)}mi";
                }else{
                    return "${threeDecimalFormat.format(v)}ft";
                }
            }
        }
        return "${threeDecimalFormat.format(len)}m";
    }

    /**
     * The input is in meters per second
     */
    fun formatSpeed(speed_ms:Double):String {
        when(Config.speedUnit()){
            "m/s" -> {
                return "${twoDecimalFormat.format(speed_ms)} m/s"
            }
            "km/hr" -> {
                // 10 m/s gives 36.00 km/hr here or 22.37 mph below.
                return "${twoDecimalFormat.format(speed_ms * 3.6)} km/hr"
            }
            "mph" -> {
                return "${twoDecimalFormat.format(speed_ms * 2.236936)} mph"
            }
        }
        return "${twoDecimalFormat.format(speed_ms)} m/s";
    }

    fun formatDateTime(time:Long):String{
        val date =  Date(time);
        // Adds milliseconds and the default time zone's name.
        val format =  SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z");
        return format.format(date) ?: "";
    }





    /**
     * Element 0 holds the zone, hemisphere letter, absolute northing in metres and the letter
     * again. Element 1 holds the zone, hemisphere and easting with E. The zone comes from
     * longitude alone.
     */
    fun formatUtm(lat:Double,lon:Double):Array<String> {
        val str = arrayOf("","");
        val zone = UtmProjection.zoneOf(lon);
        val utm = UtmProjection.forZone(zone).project(LatLng(lat,lon));
        val northSouth = if(lat < 0){
            "S";
        }else {
            "N";
        };
        str[0] += "${twoDigitFormat.format(zone)}$northSouth ${threeDecimalFormat.format(abs(utm.northing))}m $northSouth";
        str[1] += "${twoDigitFormat.format(zone)}$northSouth ${threeDecimalFormat.format(utm.easting)}m E";
        return str;
    }

    /**
     * Degrees, minutes and seconds of the absolute value as rationals: "deg/1,min/1,sec*1000/1000".
     */
    fun formatGpsRational(value : Double ):String {
        val dms = abs(value);
        var str = (dms.toInt()).toString()+"/1,";
        val min = ((dms%1)*60.0);
        str += (min.toInt()).toString()+"/1,";
        str += (((min%1)*60000.0).toInt()).toString()+"/1000";
        return str;
    }

    fun formatLatLng(lat:Double,lon:Double,omit_utm:Boolean):Array<String> {
        val str = arrayOf("","");

        val zone = UtmProjection.zoneOf(lon);
        val utm = UtmProjection.forZone(zone).project(LatLng(lat,lon));

        val northSouth = if(lat < 0){
            "S";
        }else {
            "N";
        };
        val eastWest = if(lon < 0){
            "W";
        }else {
            "E";
        };
        // Hemisphere letters come from the signs, so latitude -27.5 prints as formatAngle(27.5)
        // followed by S.
        str[0] += "${formatAngle(abs(lat))}$northSouth";
        str[1] += "${formatAngle(abs(lon))}$eastWest";

        // The UTM suffix needs both the showUtm setting and omit_utm false; it repeats formatUtm's
        // text inside parentheses.
        if(Config.showUtm() && !omit_utm){
            str[0] += " (${twoDigitFormat.format(zone)}$northSouth ${threeDecimalFormat.format(abs(utm.northing))}m $northSouth)";
            str[1] += " (${twoDigitFormat.format(zone)}$northSouth ${threeDecimalFormat.format(utm.easting)}m E)";
        }

        return str;
    }

    /**
     * These getters hand out the shared instances, so a caller that changes one, such as its
     * rounding mode, alters every format here that uses it.
     */
    fun getOneDecimalFormat(): DecimalFormat {
        return oneDecimalFormat;
    }

    fun getThreeDecimalFormat(): DecimalFormat {
        return threeDecimalFormat;
    }

    fun getEightDecimalFormat(): DecimalFormat {
        return eightDecimalFormat;
    }
}
