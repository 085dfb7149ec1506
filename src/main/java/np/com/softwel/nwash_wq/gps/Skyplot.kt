/*
 * Draws a polar sky plot of the satellites held in NmeaParser's shared state, with a text panel of
 * fix data above it and an SNR bar strip below it when the view is tall enough. onDraw reads that
 * state on every frame. It lays out the panel, then draws the spokes and elevation rings, then
 * every satellite symbol, then every label, then the bars. drawSatelliteSymbol and
 * drawSatelliteLabel project azimuth and elevation in the same way and take their colors from
 * signalColor. refresh asks for a new frame, and all sizes are scaled by XHDPIscale relative to
 * 320 dpi.
 */
package np.com.softwel.nwash_wq.gps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import antenna.AntennaType
import antenna.FixType
import antenna.NmeaParser
import antenna.Satellite

import app.storage.ColorHex
import app.storage.UnitFormatter

import geoid.GeoidManager
import geoid.NullGeoid

import np.com.softwel.nwash_wq.App

import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.sin

/**
 * A View class for drawing a satellite skyplot diagram.
 */
class Skyplot(context: Context, attrs: AttributeSet) : View(context, attrs) {
    val views: MutableMap<Int, View> = LinkedHashMap()

    private val axisPaint: Paint = Paint()
    private val labelPaint: Paint = Paint()
    private val infoPaint: Paint = Paint()
    private val satellitePaint: Paint = Paint()
    private val maskPaint: Paint = Paint()

    /**
     * Text sizes and stroke widths are given for 320 dpi and multiplied by XHDPIscale, so at 480
     * dpi the axis text becomes 30 * 1.5 = 45 px.
     */
    init {
        axisPaint.color = Color.GRAY
        axisPaint.textSize = 30 * XHDPIscale
        axisPaint.isAntiAlias = true
        axisPaint.style = Paint.Style.STROKE
        axisPaint.textAlign = Paint.Align.CENTER
        axisPaint.strokeWidth = 1.5f

        labelPaint.color = Color.DKGRAY
        labelPaint.textSize = 20 * XHDPIscale
        labelPaint.isAntiAlias = true
        labelPaint.style = Paint.Style.FILL
        labelPaint.textAlign = Paint.Align.CENTER

        infoPaint.color = Color.DKGRAY
        infoPaint.textSize = 24 * XHDPIscale
        infoPaint.isAntiAlias = true
        infoPaint.style = Paint.Style.FILL
        infoPaint.textAlign = Paint.Align.LEFT

        // This color is only a starting value, because every use of satellitePaint sets its color
        // from signalColor first.
        satellitePaint.color = Color.argb(255, 40, 142, 225)
        satellitePaint.textSize = 16 * XHDPIscale
        satellitePaint.style = Paint.Style.FILL
        satellitePaint.textAlign = Paint.Align.CENTER
        satellitePaint.setFakeBoldText(true)
        satellitePaint.isAntiAlias = true
        satellitePaint.strokeWidth = 6.0f * XHDPIscale

        maskPaint.color = Color.TRANSPARENT
        maskPaint.style = Paint.Style.FILL
    }

    private fun drawSatelliteSymbol(sat: Satellite, cx: Float, cy: Float, maxRadius: Float, canvas: Canvas,
                            paint: Paint) {
        // Works on a copy so the per-satellite color and shadow layer never change satellitePaint,
        // which the bar strip also uses.
        val pnt = Paint(paint)
        pnt.color = signalColor(sat.isUsed, sat.snr)
        pnt.setShadowLayer(3.0f, 2f, 2f, Color.BLACK)

        //calculate circle x,y
        val scale = XHDPIscale
        // Using the cosine of elevation puts the horizon (0°) on maxRadius and the zenith (90°) at
        // the center, so an elevation of 60° lands at 0.5 * maxRadius.
        val cr = cos(Math.toRadians(sat.elevation)).toFloat()
        // Converts a compass azimuth (clockwise from north) into a math angle (counterclockwise
        // from east). y is negated because screen y grows downward. For azimuth 90 and elevation
        // 60: theta is 0, x is 0.5 * maxRadius and y is 0, so the satellite sits to the east of
        // center.
        val theta = Math.toRadians(90 - sat.azimuth).toFloat()
        val x = (cr.toDouble() * maxRadius * cos(theta.toDouble())).toFloat()
        val y = -(cr.toDouble() * maxRadius * sin(theta.toDouble())).toFloat()

        var r = 8 * scale
        // The constellation flags are tested in this order and the first match decides the shape;
        // a satellite matching none of them gets the filled circle.
        if (sat.isGlonass) {
            canvas.drawRect((cx + x - r), (cy + y - r), (cx + x + r),
                    (cy + y + r), pnt)
        } else if (sat.isBeidou) {
            val sq = r * 2

            //triangle
            val path = Path()
            // The triangle is sq wide, with its apex 2sq/3 above the projected point and its base
            // sq/3 below it, so the point lies at the triangle's centroid.
            path.moveTo(cx + x - sq / 2, cy + y + sq / 3)
            path.lineTo(cx + x, cy + y - 2 * sq / 3)
            path.lineTo(cx + x + sq / 2, cy + y + sq / 3)
            path.close()
            canvas.drawPath(path, pnt)
        } else if (sat.isGalileo) {
            // Galileo and QZSS are drawn as outlines at 0.7 of the normal half-size, which is 8 *
            // 0.7 = 5.6 px at scale 1.
            pnt.style = Paint.Style.STROKE
            r *= .7f
            canvas.drawRect((cx + x - r), (cy + y - r), (cx + x + r), (cy + y + r), pnt)
            pnt.style = Paint.Style.FILL
        } else if (sat.isQzss) {
            pnt.style = Paint.Style.STROKE
            r *= .7f
            canvas.drawCircle((cx + x), (cy + y), r, pnt)
            pnt.style = Paint.Style.FILL
        } else { //gps
            canvas.drawCircle((cx + x), (cy + y), r, pnt)
        }
    }

    private fun drawSatelliteLabel(sat: Satellite, cx: Float, cy: Float, maxRadius: Float, canvas: Canvas,
                           paint: Paint) {
        val pnt = Paint(paint)
        pnt.color = signalColor(sat.isUsed, sat.snr)
        val scale = XHDPIscale

        //calculate circle x,y
        val cr = cos(Math.toRadians(sat.elevation)).toFloat()
        val theta = Math.toRadians(90 - sat.azimuth).toFloat()
        val x = (cr.toDouble() * maxRadius * cos(theta.toDouble())).toFloat()
        val y = -(cr.toDouble() * maxRadius * sin(theta.toDouble())).toFloat()

        // Uses the same projection as the symbol and places the constellation-plus-prn text 14 *
        // scale above the symbol's center.
        canvas.drawText(sat.constellation + sat.prn, (cx + x),
                (cy + y - 14 * scale), pnt)
    }

    /**
     * Picks a color from five SNR bands. The alpha form, built with ColorHex.withAlpha and 80, is
     * used only when the satellite is not used and a GSA sentence has been received; otherwise
     * isUsed is ignored.
     */
    private fun signalColor(isUsed: Boolean, snr: Int): Int {
        // The two branches use different upper bounds for light green. In the alpha branch it is
        // below 50, in the plain branch below 40. So SNR 45 gives the alpha light green when the
        // satellite is unused but full dark green when it is used.
        if (!isUsed && NmeaParser.gsaSentenceReceived) {
            if (snr < 10) {
                return ColorHex.withAlpha(Color.RED, 80)
            } else if (snr < 20) {
                return ColorHex.withAlpha(Color.rgb(255, 128, 0), 80)
            } else if (snr < 30) {
                return ColorHex.withAlpha(Color.rgb(230, 180, 0), 80)
            } else if (snr < 50) {
                return ColorHex.withAlpha(Color.rgb(117, 204, 0), 80)
            } else {
                return ColorHex.withAlpha(Color.rgb(34, 177, 76), 80)
            }
        } else {
            if (snr < 10) {
                return Color.RED
            } else if (snr < 20) {
                return Color.rgb(255, 128, 0)
            } else if (snr < 30) {
                return Color.rgb(230, 180, 0)
            } else if (snr < 40) {
                return Color.rgb(117, 204, 0)
            } else {
                return Color.rgb(34, 177, 76)
            }
        }
    }

    // ************
    // * DRAWING  *
    // ************
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val scale = XHDPIscale

        canvas.drawColor(Color.TRANSPARENT)
        val width = width.toFloat()
        val height = height.toFloat()

        // The plot radius is 40% of the shorter side; a 1080 x 1920 view gives radius 432.
        val radius = if (width > height) 0.4f * height else 0.4f * width

        val lineHeight = 28 * scale
        val startY = 20f * scale
        val horizontalPadding = 18 * scale
        val bottomPadding = 80f
        // At scale 1 with radius 432: 864 + 20 + 224 + 80 + 56 = 1244, which is less than 1920, so
        // the info panel and bars are shown.
        val hasEnoughHeight = radius * 2 + startY + 8 * lineHeight + bottomPadding + 2 * lineHeight < height
        // The same example gives 1920 - 864 - 20 - 308 = 728 px available for the SNR bars.
        val barAreaHeight = height - radius * 2 - startY - 11 * lineHeight
        val cx = width / 2
        // With room for the panel, the circle is pushed below twelve text rows (432 + 20 + 336 =
        // 788); without that room it is centered vertically.
        val cy = if (hasEnoughHeight) radius + startY + 12 * lineHeight else height / 2

        //draw info
        if (hasEnoughHeight) {
            //lat/lng
            val coords = UnitFormatter.formatLatLng(NmeaParser.latitude, NmeaParser.longitude, false)

            // With an invalid fix only two rows are drawn: the fix type and the number of
            // satellites in view.
            if (NmeaParser.fixType == FixType.Invalid) {
                canvas.drawText("Fix type: " + NmeaParser.fixType, 0f, startY, infoPaint)
                canvas.drawText("Satellites in view: " + NmeaParser.satelliteCount, 0f, startY + 1 * lineHeight, infoPaint)
            } else {
                //UTC
                val df = DateFormat.getDateInstance()
                val tf = DateFormat.getTimeInstance()
                // Both formatters are set to UTC, so lastFixTimestamp is shown in UTC whatever the
                // device time zone is; only tf is used for output.
                df.timeZone = TimeZone.getTimeZone("UTC")
                tf.timeZone = TimeZone.getTimeZone("UTC")
                val cal = Calendar.getInstance()
                cal.timeInMillis = NmeaParser.lastFixTimestamp
                canvas.drawText("UTC Time: " + tf.format(cal.time), 0f, startY, infoPaint)

                //lat/lon
                canvas.drawText("Latitude: " + coords[0], 0f, startY + lineHeight, infoPaint)
                canvas.drawText("Longitude: " + coords[1], 0f, startY + 2 * lineHeight, infoPaint)

                //ellipsoidal height
                canvas.drawText("Ellipsoidal Height: " + UnitFormatter.formatLengthPrecise(NmeaParser.adjustedAltitude),
                        0f, startY + 3 * lineHeight, infoPaint)

                // For an internal-antenna network fix, the single notice takes row 4 and rows 5 to
                // 11 are not drawn.
                if (NmeaParser.source == AntennaType.Internal && NmeaParser.networkFix) { //special network notice
                    canvas.drawText("Location Source: Network", 0f, startY + 4 * lineHeight, infoPaint)
                } else {
                    //AltMSL
                    // With no geoid model this row is left blank rather than showing an offset.
                    if (GeoidManager.model !is NullGeoid) {
                        // The row shows the getOffset result and, in parentheses, adjustedAltitude
                        // minus that result, to three decimals.
                        val geoidHeight = GeoidManager.getOffset(NmeaParser.latitude, NmeaParser.longitude, NmeaParser.adjustedAltitude)
                        val ellipsoidHeight = NmeaParser.adjustedAltitude

                        canvas.drawText("Orthometric Height: " + UnitFormatter.formatLengthPrecise(geoidHeight) + " (" + UnitFormatter.getThreeDecimalFormat().format(ellipsoidHeight - geoidHeight) + ")", 0f, startY + 4 * lineHeight, infoPaint)
                    }

                    //speed
                    canvas.drawText("Speed: " + UnitFormatter.formatSpeed(NmeaParser.speed), 0f, startY + 5 * lineHeight, infoPaint)

                    //fix
                    canvas.drawText("Fix type: " + NmeaParser.fixType.label, 0f, startY + 6 * lineHeight, infoPaint)

                    //# in view / # used
                    canvas.drawText("Satellites in view: " + NmeaParser.satelliteCount, 0f, startY + 7 * lineHeight, infoPaint)
                    // Rows 7 and 8 differ: one is the parser's count of satellites in view, the
                    // other the count of satellites used in the fix.
                    canvas.drawText("Satellites in use: " + NmeaParser.countFixedSatellites(), 0f, startY + 8 * lineHeight, infoPaint)

                    //dops
                    canvas.drawText("PDOP: " + NmeaParser.pdop, 0f, startY + 9 * lineHeight, infoPaint)
                    canvas.drawText("HDOP: " + NmeaParser.hdop, 0f, startY + 10 * lineHeight, infoPaint)
                    canvas.drawText("VDOP: " + NmeaParser.vdop, 0f, startY + 11 * lineHeight, infoPaint)
                }
            }
        }

        //calculate lines
        val seg30 = floatArrayOf((cx + radius * cos(Math.toRadians(60.0)).toFloat()),
                (cy - radius * sin(Math.toRadians(60.0)).toFloat()),
                (cx - radius * cos(Math.toRadians(60.0)).toFloat()),
                (cy + radius * sin(Math.toRadians(60.0)).toFloat()))
        // Each array holds two opposite rim points as x1, y1, x2, y2. seg30 starts at bearing 30°
        // (60° above east, up and to the right) and ends at 210°. seg60 covers 60°/240°, seg150
        // covers 150°/330°, and seg120 covers 120°/300°.
        val seg60 = floatArrayOf((cx + radius * cos(Math.toRadians(30.0)).toFloat()),
                (cy - radius * sin(Math.toRadians(30.0)).toFloat()),
                (cx - radius * cos(Math.toRadians(30.0)).toFloat()),
                (cy + radius * sin(Math.toRadians(30.0)).toFloat()))
        val seg150 = floatArrayOf((cx + radius * cos(Math.toRadians(60.0)).toFloat()),
                (cy + radius * sin(Math.toRadians(60.0)).toFloat()),
                (cx - radius * cos(Math.toRadians(60.0)).toFloat()),
                (cy - radius * sin(Math.toRadians(60.0)).toFloat()))
        val seg120 = floatArrayOf((cx + radius * cos(Math.toRadians(30.0)).toFloat()),
                (cy + radius * sin(Math.toRadians(30.0)).toFloat()),
                (cx - radius * cos(Math.toRadians(30.0)).toFloat()),
                (cy - radius * sin(Math.toRadians(30.0)).toFloat()))

        //draw spokes
        canvas.drawLine(seg30[0], seg30[1], seg30[2], seg30[3], axisPaint)
        canvas.drawLine(seg60[0], seg60[1], seg60[2], seg60[3], axisPaint)
        canvas.drawLine(seg120[0], seg120[1], seg120[2], seg120[3], axisPaint)
        canvas.drawLine(seg150[0], seg150[1], seg150[2], seg150[3], axisPaint)
        canvas.drawLine(cx - radius, cy, cx + radius, cy, axisPaint) //east x west
        canvas.drawLine(cx, cy - radius, cx, cy + radius, axisPaint) //north x south

        //draw directions
        canvas.drawText("N", cx, cy - radius - 20, labelPaint)
        canvas.drawText("S", cx, cy + radius + 40, labelPaint)
        canvas.drawText("E", cx + radius + 20, cy, labelPaint)
        canvas.drawText("W", cx - radius - 20, cy, labelPaint)

        //draw degree labels
        canvas.drawText("30°", seg30[0] + 20, seg30[1] - 10, labelPaint)
        canvas.drawText("60°", seg60[0] + 20, seg60[1], labelPaint)
        canvas.drawText("120°", seg120[0] + 25, seg120[1] + 25, labelPaint)
        canvas.drawText("150°", seg150[0] + 25, seg150[1] + 25, labelPaint)

        // The second end of each spoke is the opposite bearing, 180° further round.
        canvas.drawText("210°", seg30[2] - 25, seg30[3] + 25, labelPaint)
        canvas.drawText("240°", seg60[2] - 25, seg60[3] + 25, labelPaint)
        canvas.drawText("300°", seg120[2] - 25, seg120[3], labelPaint)
        canvas.drawText("330°", seg150[2] - 25, seg150[3] - 10, labelPaint)

        //draw circles
        canvas.drawCircle(cx, cy, radius, axisPaint) //horizon
        // Ring radii are cos(e) * radius, matching the satellite projection, so each ring marks
        // elevation e; the 30° ring sits at 0.866 * radius.
        canvas.drawCircle(cx, cy, cos(Math.toRadians(30.0)).toFloat() * radius, axisPaint)
        canvas.drawCircle(cx, cy, cos(Math.toRadians(45.0)).toFloat() * radius, axisPaint)
        canvas.drawCircle(cx, cy, cos(Math.toRadians(60.0)).toFloat() * radius, axisPaint)
        canvas.drawCircle(cx, cy, cos(Math.toRadians(75.0)).toFloat() * radius, axisPaint)

        //cleanup lines
        //left, top, right, bottom
        var x = cx + cos(Math.toRadians(30.0)).toFloat() * radius
        val y = cy
        canvas.drawRect(x - 20, y - 20, x + 20, y - 3, maskPaint)
        canvas.drawText("30°", x, y - 5, labelPaint)

        x = cx + cos(Math.toRadians(45.0)).toFloat() * radius
        canvas.drawRect(x - 20, y - 20, x + 20, y - 3, maskPaint)
        canvas.drawText("45°", x, y - 5, labelPaint)

        x = cx + cos(Math.toRadians(60.0)).toFloat() * radius
        canvas.drawRect(x - 20, y - 20, x + 20, y - 3, maskPaint)
        canvas.drawText("60°", x, y - 5, labelPaint)

        x = cx + cos(Math.toRadians(75.0)).toFloat() * radius
        canvas.drawRect(x - 20, y - 20, x + 20, y - 3, maskPaint)
        canvas.drawText("75°", x, y - 5, labelPaint)

        // In the layout editor only the grid is drawn and the parser state is never read.
        if (isInEditMode) {
            return
        }

        //satellites
        try {
            // The shared map is turned into a list sorted by constellationIndex. sortedWith is
            // stable, so satellites within one constellation keep the map's iteration order.
            var sats: Collection<Satellite> = NmeaParser.satelliteMap.values

            //sort
            sats = sats.sortedWith(SatelliteComparator())

            //satellite skyplot
            for (sat in sats) {
                // All symbols are drawn before any label, so a later symbol cannot cover an
                // earlier label.
                drawSatelliteSymbol(sat, cx, cy, radius, canvas, satellitePaint)
            }
            for (sat in sats) {
                drawSatelliteLabel(sat, cx, cy, radius, canvas, satellitePaint)
            }

            //draw satellite snr bars
            if (hasEnoughHeight) {
                // Twenty satellites on a 1080 px view give 54 px bars, while ten would give 108
                // px, capped at 60 * scale. With no satellites the float division gives infinity,
                // but the loop then draws nothing.
                var barWidth = width / sats.size
                if (barWidth > 60*scale) {
                    barWidth = 60*scale
                }
                var startX = 0f
                for (sat in sats) {
                    // SNR is taken as a percentage of barAreaHeight, so SNR 45 fills 45% of the
                    // strip.
                    val barHeight = sat.snr / 100.0f * barAreaHeight
                    // This changes the shared paint's color, which is harmless for the symbols and
                    // labels because they copy the paint and set their own color.
                    satellitePaint.color = signalColor(sat.isUsed, sat.snr)

                    // Bars rise from 2 * horizontalPadding above the bottom, which leaves room for
                    // two text rows: the constellation at height - horizontalPadding and the prn
                    // at height - 4. The SNR value is drawn just above the bar top, with 5 px gaps
                    // on each side of every bar.
                    canvas.drawRect(startX + 5, height - barHeight - 2 * horizontalPadding, startX + barWidth - 5, height - 2 * horizontalPadding, satellitePaint)
                    canvas.drawText(sat.constellation, startX + barWidth / 2, height - horizontalPadding, satellitePaint)
                    canvas.drawText("" + sat.prn, startX + barWidth / 2, height - 4, satellitePaint)
                    canvas.drawText("" + sat.snr, startX + barWidth / 2, height - barHeight - 4 - 2 * horizontalPadding, satellitePaint)
                    startX += barWidth
                }
            }
        } catch (e: Exception) {
            //drawing errors are ignored
        }
    }

    /**
     * Recomputed on every access from the app-wide display metrics; 320 dpi gives 1, 480 dpi gives
     * 1.5 and 240 dpi gives 0.75.
     */
    private val XHDPIscale: Float
        get() {
            val dpi = App.AppContext.resources.displayMetrics.densityDpi
            return dpi.toFloat() / 320
        }

    fun refresh() {
        // Schedules onDraw, which reads NmeaParser again, so new satellite and fix data appear
        // only after this is called.
        invalidate()
    }

    private class SatelliteComparator: Comparator<Satellite> {
        /**
         * Orders by constellationIndex only; satellites of the same constellation compare as
         * equal.
         */
        override fun compare(p0: Satellite, p1: Satellite): Int {
            return compareValues(p0.constellationIndex, p1.constellationIndex)
        }
    }
}
