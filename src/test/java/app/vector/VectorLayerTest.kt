/*
 * Reads a two-feature GeoJSON file through VectorLayer and checks the attribute table it builds:
 * columns, values, geometry types and the parts of a multipolygon. The file is written to the
 * app's files folder so it exists on the Robolectric file system.
 */
package app.vector

import app.model.GeometryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VectorLayerTest {

    @Test
    fun readsGeojsonFeaturesAndProperties() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "wells.geojson")
        file.writeText(
            """{"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{"name":"W1","depth":12.5},"geometry":{"type":"Point","coordinates":[85.3,27.7]}},
              {"type":"Feature","properties":{"name":"Yard"},"geometry":{"type":"MultiPolygon","coordinates":[[[[85,27],[85.1,27],[85.1,27.1],[85,27]]],[[[86,28],[86.1,28],[86,28.1],[86,28]]]]}}
            ]}"""
        )
        val table = VectorLayer(null, "Wells", file.path, true, 9000).table

        // Columns follow their first appearance across the features: name, then depth.
        assertEquals(listOf("name", "depth"), table.columns)
        // The table reports POINT even though its second feature is a polygon.
        assertEquals(GeometryType.POINT, table.geometryType)
        assertEquals(12.5, table.records[0][1] as Double, 0.0)
        // The second feature has no depth, so its cell is null.
        assertNull(table.records[1][1])
        val yard = table.features[1]
        assertEquals(GeometryType.POLYGON, yard.geometryType)
        assertEquals(2, yard.parts.size)
        // Each polygon of the MultiPolygon becomes one part; the third coordinate of the second
        // part is (86, 28.1).
        assertEquals(28.1, yard.parts[1][2].lat, 1e-9)
    }
}
