/*
 * Converts coordinates between map projections and checks whether a WKT definition can be used.
 * Definitions are parsed through ProjectionFactory. transformCoordinates and transformPoints each
 * build a transformation from the input projection to the output one, and reprojectToWgs84 chains
 * parsing with transformPoints for GeoPoint lists. The WGS84 projection (EPSG:4326) is created
 * once and shared by every call.
 */
package app.storage

import points.GeoPoint
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import org.locationtech.proj4j.ProjCoordinate
import kotlin.math.abs

object ProjectionHelper {
    private val wgs84Projection = ProjectionFactory.getProjection("EPSG:4326")

    /**
     * Returns false both when the WKT cannot be parsed and when the parsed projection fails the
     * accuracy check; errors are printed, not thrown.
     */
    fun isValidWkt(wkt: String): Boolean {
        return try {
            val wktProjection = ProjectionFactory.getProjectionByDefinition(wkt)
            isRoundTripAccurate(wktProjection)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * The six values are three x,y pairs: (85, 27), (130, 45) and (-50, -40). They are transformed
     * from inProj to WGS84 and compared one by one. If any value moves by more than 1e-8, the
     * result is false, so a projection that matches WGS84 passes.
     */
    fun isRoundTripAccurate(inProj: Projection): Boolean {
        try {
            val originalCoordinates = doubleArrayOf(85.0, 27.0, 130.0, 45.0, -50.0, -40.0)
            val transformedCoordinates = transformCoordinates(inProj, wgs84Projection, originalCoordinates)
            for (i in 0..5) {
                if (abs(originalCoordinates[i] - transformedCoordinates[i]) > 0.00000001) {
                    return false
                }
            }

            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()

            return false
        }
    }

    /**
     * Builds new GeoPoints that keep id, name, code, z and tag; only x and y are transformed, and
     * the input list is left unchanged.
     */
    fun transformPoints(inProj: Projection, outProj: Projection, points: ArrayList<GeoPoint>): ArrayList<GeoPoint> {
        val transformation = inProj.getTransformation(outProj)

        val transformedPoints = ArrayList<GeoPoint>()
        for (point in points) {
            val transformedCoordinate = transformation.transform(ProjCoordinate(point.getX(), point.getY()))
            val transformedPoint = GeoPoint(point.getId(), point.getName(), point.getCode()).apply {
                setX(transformedCoordinate.x)
                setY(transformedCoordinate.y)
                setZ(point.getZ())
                setTag(point.getTag())
            }
            transformedPoints.add(transformedPoint)
        }

        return transformedPoints
    }

    /**
     * Reads the array as consecutive x,y pairs, so its length must be even; with an odd length,
     * pointCoordinates[i+1] goes out of bounds on the last pair. The output keeps the input's
     * length and order.
     */
    fun transformCoordinates(inProj: Projection, outProj: Projection, pointCoordinates: DoubleArray): DoubleArray {
        val transformation = inProj.getTransformation(outProj)

        val transformedCoordinates = arrayListOf<Double>()
        for (i in pointCoordinates.indices step 2) {
            val transformedCoordinate = transformation.transform(pointCoordinates[i], pointCoordinates[i+1])
            transformedCoordinates.add(transformedCoordinate[0])
            transformedCoordinates.add(transformedCoordinate[1])
        }

        return transformedCoordinates.toDoubleArray()
    }

    fun reprojectToWgs84(wkt: String, points: ArrayList<GeoPoint>): ArrayList<GeoPoint> {
        // Unlike isValidWkt, this does not catch parse failures, so they reach the caller.
        val wktProjection = ProjectionFactory.getProjectionByDefinition(wkt)
        return transformPoints(wktProjection, wgs84Projection, points)
    }
}
