package shapefile

import app.model.GeometryType
import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShapefileLayerTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    @Test
    fun readsLinesAndAttributesAndIsReloadedWithTheProject() {
        val base = File(RuntimeEnvironment.getApplication().filesDir, "roads")
        ShapefileFixture.writeShapefile(
            base,
            listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71)), listOf(doubleArrayOf(84.0, 28.2), doubleArrayOf(84.1, 28.3), doubleArrayOf(84.2, 28.2))),
            listOf("Ring Road", "Trail")
        )
        ProjectDb.openProject("Shp")
        ShapefileLayer(null, "Roads", base.path, true, 9000).save()
        ProjectDb.openProject("Other")
        ProjectDb.openProject("Shp")

        val layer = app.maplayer.MapLayer.all.single() as ShapefileLayer
        assertEquals("Roads", layer.name)
        val table = layer.attributeTables.getValue("")
        assertEquals(GeometryType.LINE, layer.geometryTypeOf(""))
        assertEquals(listOf("NAME"), table.columns)
        assertEquals(listOf("Ring Road", "Trail"), layer.valuesOf("", "NAME"))
        assertEquals(2, table.features.size)
        val trail = table.features[1]
        assertEquals(1, trail.recordIndex)
        assertEquals(3, trail.parts.single().size)
        assertEquals(28.3, trail.parts.single()[1].lat, 1e-9)
        assertEquals(84.1, trail.parts.single()[1].lon, 1e-9)
        assertEquals(listOf(""), layer.visibleTables)
    }
}
