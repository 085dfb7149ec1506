/*
 * Checks GeoMath's spherical distance, bearing, length and area against worked values, and checks
 * UtmProjection against proj4j in both hemispheres, along with the inverse projection, zone edges
 * and UtmPoint differences.
 */
package app.geo

import app.geo.projection.GeoMath
import app.geo.projection.UtmProjection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

class GeoMathTest {

    @Test
    fun distanceLengthAreaAndBearing() {
        val a = LatLng(27.0, 85.0)
        val north = LatLng(28.0, 85.0)
        // one degree of latitude on the mean-radius sphere
        assertEquals(111195.0, GeoMath.distance(a, north), 1.0)
        assertEquals(0.0, GeoMath.bearing(a, north), 1e-9)
        // The initial great-circle bearing from 85° to 84° along latitude 27° differs from 270 by
        // about 0.23°, which is why the tolerance is 0.5.
        assertEquals(270.0, GeoMath.bearing(a, LatLng(27.0, 84.0)), 0.5)
        // a 0.001 degree square near the equator is about 111.2 m a side
        val sq = listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001), LatLng(0.001, 0.001), LatLng(0.001, 0.0))
        // Appending the first corner closes the ring, so four sides are summed.
        assertEquals(4 * 111.195, GeoMath.length(sq + sq[0]), 0.01)
        // 111.195² is about 12,364 m², the area of the square.
        assertEquals(111.195 * 111.195, GeoMath.area(sq), 1.0)
        // fewer than three points enclose nothing
        assertEquals(0.0, GeoMath.area(sq.take(2)), 0.0)
    }

    @Test
    fun utmMatchesProj4jBothHemispheresAndInverts() {
        val crs = CRSFactory()
        val wgs = crs.createFromParameters("wgs", "+proj=longlat +datum=WGS84")
        // The southern point needs +south, the false northing of the southern hemisphere, in the
        // reference CRS.
        for (p in listOf(LatLng(27.7172, 85.3240), LatLng(-33.9, 18.4))) {
            val zone = UtmProjection.zoneOf(p.lon)
            val south = if (p.lat < 0) " +south" else ""
            val utm = crs.createFromParameters("utm", "+proj=utm +zone=$zone$south +datum=WGS84")
            val expected = CoordinateTransformFactory().createTransform(wgs, utm)
                .transform(ProjCoordinate(p.lon, p.lat), ProjCoordinate())
            val got = UtmProjection.forZone(zone).project(p)
            assertEquals(expected.x, got.easting, 0.01)
            assertEquals(expected.y, got.northing, 0.01)
            val back = UtmProjection.toLatLng(got)
            assertEquals(p.lat, back.lat, 1e-7)
            assertEquals(p.lon, back.lon, 1e-7)
        }
        // Zones are 6° wide counted from −180°: (85.324 + 180) / 6 = 44.2, and 44 + 1 gives 45. At
        // +180° the formula would give 61, and zoneOf returns 60 instead.
        assertEquals(45, UtmProjection.zoneOf(85.324))
        assertEquals(1, UtmProjection.zoneOf(-180.0))
        assertEquals(60, UtmProjection.zoneOf(180.0))
        val d = UtmPoint(500010.0, 20.0) - UtmPoint(500000.0, 10.0)
        // 10 m east and 10 m north give √200, about 14.142 m.
        assertEquals(Math.hypot(10.0, 10.0), d.length, 1e-9)
    }
}
