/*
 * Checks each undoable edit on the Undo project. Every action is executed and its effect on the
 * stored rows checked; then undo is called and the earlier state checked again. layer and feature
 * build the data through the model classes. vertices reads a feature's stored points back in seq
 * order as longitude and snap id, and count reads row totals with raw SQL on the open database.
 * The project is opened before each test and closed and cleared after it.
 */
package app.undo

import app.geo.LatLng
import app.map.MarkerOptions
import app.map.MarkerOverlay
import app.model.Attachment
import app.model.AttachmentSaver
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.model.Symbol
import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UndoActionsTest {

    @Before
    fun setUp() {
        ProjectDb.openProject("Undo")
    }

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    private fun layer(name: String, type: GeometryType): Layer {
        val l = Layer.create(name, type, Symbol.defaultSymbol(), true)
        Layer.add(l)
        return l
    }

    private fun feature(layer: Layer, vararg lonLat: Pair<Double, Double>): Feature {
        val f = Feature(layerId = layer.uuid, name = "F")
        f.save()
        // Pairs come as (lon, lat) and are swapped into LatLng(lat, lon); each becomes a drawn
        // vertex with an empty snap id, appended in order.
        for ((lon, lat) in lonLat) f.addPoint(FeatureEdits.drawnPoint(f.uuid, LatLng(lat, lon), ""))
        return f
    }

    /** The feature's vertices as stored: (lon, snap_id) in seq order. */
    private fun vertices(uuid: String): List<Pair<Double, String>> =
        FeaturePoint.pointsOf(uuid).map { Pair(it.lon, it.snapId) }

    private fun count(table: String): Int {
        // The table name is spliced into the SQL text; only the literal table names below are ever
        // passed.
        val c = ProjectDb.current!!.db.rawQuery("SELECT count(*) FROM $table", null)
        c.moveToFirst()
        val n = c.getInt(0)
        c.close()
        return n
    }

    @Test
    fun addPointToLayerCreatesAFeatureAndUndoDeletesIt() {
        val wells = layer("Wells", GeometryType.POINT)
        // LatLng takes latitude first: 27.7 N, 85.3 E.
        val action = AddPointToLayerAction(wells.uuid, LatLng(27.7, 85.3))
        action.execute()
        val f = wells.features.single()
        assertEquals(LatLng(27.7, 85.3), f.points.single().latLng)
        // A point placed by this action stores fix quality 0.
        assertEquals(0, f.points.single().fixQuality)
        action.undo()
        // Undo removes the feature it created together with its vertex, leaving both tables empty.
        assertEquals(0, count("features"))
        assertEquals(0, count("points"))
    }

    @Test
    fun addPointToFeatureAppendsASnappedVertexAndUndoRemovesIt() {
        val f = feature(layer("Pipes", GeometryType.LINE), 0.0 to 0.0, 0.002 to 0.0)
        val action = AddPointToFeatureAction(f.uuid, LatLng(0.0, 0.004), "key1")
        action.execute()
        // The new vertex goes after the last one, at lon 0.004, and keeps the snap id key1; the
        // existing vertices keep an empty one.
        assertEquals(listOf(0.0 to "", 0.002 to "", 0.004 to "key1"), vertices(f.uuid))
        action.undo()
        assertEquals(listOf(0.0 to "", 0.002 to ""), vertices(f.uuid))
    }

    @Test
    fun insertPointGoesIntoTheNearestSideAndUndoRestoresTheOrder() {
        val f = feature(layer("Pipes", GeometryType.LINE), 0.0 to 0.0, 0.002 to 0.0, 0.002 to 0.002)
        // LatLng(0.0001, 0.001) lies 0.0001 degrees north of the middle of the first side, which
        // runs from lon 0 to 0.002 along lat 0. It is farther from the second side, which lies at
        // lon 0.002.
        val action = InsertPointAction(f.uuid, LatLng(0.0001, 0.001), "")
        action.execute()
        // The point is inserted as the second vertex, at lon 0.001.
        assertEquals(listOf(0.0, 0.001, 0.002, 0.002), vertices(f.uuid).map { it.first })
        // seq is renumbered so it stays 0 to n-1, both after an insert and after its undo.
        assertEquals(listOf(0, 1, 2, 3), FeaturePoint.pointsOf(f.uuid).map { it.seq })
        action.undo()
        assertEquals(listOf(0.0, 0.002, 0.002), vertices(f.uuid).map { it.first })
        assertEquals(listOf(0, 1, 2), FeaturePoint.pointsOf(f.uuid).map { it.seq })
    }

    @Test
    fun insertPointNearAPolygonsClosingSideIsAppended() {
        // The vertices in (lon, lat) are (0,0), (0,0.002), (0.002,0.002) and (0.002,0); the
        // closing side runs from the last vertex back to the first along lat 0.
        val f = feature(layer("Parcels", GeometryType.POLYGON), 0.0 to 0.0, 0.0 to 0.002, 0.002 to 0.002, 0.002 to 0.0)
        InsertPointAction(f.uuid, LatLng(-0.0001, 0.001), "").execute()
        // The point at lat -0.0001, lon 0.001 is nearest that closing side, so it is added after
        // the last vertex, not before the first.
        assertEquals(listOf(0.0, 0.0, 0.002, 0.002, 0.001), vertices(f.uuid).map { it.first })
    }

    @Test
    fun deleteFeaturePointAndUndoPutsTheVertexBack() {
        val f = feature(layer("Pipes", GeometryType.LINE), 0.0 to 0.0, 0.001 to 0.0, 0.002 to 0.0)
        val middle = f.points[1]
        val action = DeleteFeaturePointAction(f.uuid, middle.uuid)
        action.execute()
        assertEquals(listOf(0.0, 0.002), vertices(f.uuid).map { it.first })
        action.undo()
        // Undo brings back the same vertex row with its original uuid, not a new point at the same
        // place.
        assertEquals(listOf(middle.uuid), FeaturePoint.pointsOf(f.uuid).filter { it.lon == 0.001 }.map { it.uuid })
        assertEquals(listOf(0.0, 0.001, 0.002), vertices(f.uuid).map { it.first })
    }

    @Test
    fun deleteFeatureAndUndoRestoresItsRowsAndValues() {
        val pipes = layer("Pipes", GeometryType.LINE)
        Attachment("dia", pipes.uuid, "Diameter", MediaType.NUMERIC).save()
        val f = feature(pipes, 0.0 to 0.0, 0.001 to 0.0)
        // The value 110 is stored against the dia attribute defined on the layer.
        AttachmentSaver(f.uuid, "dia", "NUMERIC", "110").save()
        val action = DeleteFeatureAction(f.uuid)
        action.execute()
        // Deleting a feature removes its feature row, both of its vertices and its attribute
        // value.
        assertEquals(listOf(0, 0, 0), listOf(count("features"), count("points"), count("attribute_values")))
        action.undo()
        val back = Feature.findById(f.uuid)!!
        assertEquals("F", back.name)
        assertEquals(listOf(0.0, 0.001), vertices(f.uuid).map { it.first })
        // Undo restores the attribute value, keyed by attribute id.
        assertEquals("110", back.attributes["dia"]!!.value)
    }

    @Test
    fun moveMarkerStoresTheDraggedPositionAndUndoMovesItBack() {
        val wells = layer("Wells", GeometryType.POINT)
        val f = feature(wells, 85.3 to 27.7)
        // The marker tag names the layer, the feature and vertex index 0, which tells the action
        // which row to update.
        val marker = MarkerOverlay(MarkerOptions().setPosition(LatLng(27.7, 85.3)), "FEATURE||${wells.uuid}||${f.uuid}||0")
        // The marker is moved before the action is made, as a drag would leave it; the action
        // stores that new position.
        marker.position = LatLng(27.71, 85.31)
        val action = MoveMarkerAction(marker)
        action.execute()
        assertEquals(LatLng(27.71, 85.31), Feature.findById(f.uuid)!!.points[0].latLng)
        action.undo()
        assertEquals(LatLng(27.7, 85.3), Feature.findById(f.uuid)!!.points[0].latLng)
        // Undo moves the marker itself back as well, not only the stored point.
        assertEquals(LatLng(27.7, 85.3), marker.position)
    }
}
