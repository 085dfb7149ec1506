/*
 * Covers the layer and feature model against a project database that is opened anew for each test.
 * The cases are layer naming rules, groups and stacking order, polygon geometry, cascading delete,
 * points snapped to another point's key, and tracks stored through MediaCounter. The model classes
 * reach the database through ProjectDb.current, so setUp must open a project before any model
 * call. tearDown closes the project and clears current, so the next test starts without one.
 */
package app.model

import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayerTest {

    @Before
    fun setUp() {
        ProjectDb.openProject("Model")
    }

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    /**
     * Only position and snap id vary; uuid and fid are left empty and seq at zero, with the
     * remaining fields as fixed filler.
     */
    private fun point(lat: Double, lon: Double, snapId: String = "") = FeaturePoint(
        uuid = "", fid = "", seq = 0, lat = lat, lon = lon, elv = 0.0, orthoHt = 0.0, time = 0L,
        startTime = 0L, instrumentHt = 0.0, fixQuality = 1, speed = 0.0, snapId = snapId, additionalData = "")

    private fun layer(name: String, type: GeometryType): Layer {
        // Layer.create only builds the object; Layer.add stores it, after which name checks and
        // lookups see it.
        val l = Layer.create(name, type, Symbol.defaultSymbol(), false)
        Layer.add(l)
        return l
    }

    @Test
    fun layerNamesMustBeNonBlankAndUnused() {
        val wells = layer("Wells", GeometryType.POINT)
        assertFalse(Layer.isValidName("  "))
        // The name check ignores case, so "wells" clashes with the stored "Wells".
        assertFalse(Layer.isValidName("wells"))
        assertTrue(Layer.isValidName("Taps"))
        wells.name = "Taps"
        wells.group = "Water"
        // Once the rename is saved, the old name is free again and the group list holds the single
        // group set.
        wells.save()
        assertTrue(Layer.isNameAvailable("Wells"))
        assertEquals(listOf("Water"), Layer.getGroups())
        // a new layer is drawn above the existing ones
        assertTrue(layer("Roads", GeometryType.LINE).zIndex > wells.zIndex)
    }

    @Test
    fun polygonGeometryAndDeletingALayerRemovesItsData() {
        val parcels = layer("Parcels", GeometryType.POLYGON)
        Attachment("owner", parcels.uuid, "Owner", MediaType.TEXT).save()
        val f = Feature(layerId = parcels.uuid, name = "P1")
        f.save()
        // nextId is one past the id just saved, so ids run in sequence within a project.
        assertEquals(f.id + 1, Feature.nextId())
        // The four corners of a square 0.001 degrees on a side at the equator, in order around it.
        for (ll in listOf(0.0 to 0.0, 0.0 to 0.001, 0.001 to 0.001, 0.001 to 0.0)) f.addPoint(point(ll.first, ll.second))
        AttachmentSaver(f.uuid, "owner", "TEXT", "Ram").save()
        // A second save for the same feature and field replaces the value, so the lookup sees only
        // the latest one.
        AttachmentSaver(f.uuid, "owner", "TEXT", "Sita").save()
        assertEquals("Sita", Feature.findById(f.uuid)!!.attributes["owner"]!!.value)
        // 0.001 degrees at the equator is about 111.195 m, and the length counts all four sides
        // including the closing one: 4 × 111.195 ≈ 444.78 m.
        assertEquals(4 * 111.195, f.length, 0.01)
        // The area is one side squared, 111.195² ≈ 12364 m².
        assertEquals(111.195 * 111.195, f.area, 1.0)
        assertTrue(f.wkt.startsWith("POLYGON Z ((0.0 0.0 0.0, 0.001 0.0 0.0"))
        // removePoint takes the index of the point, here the last of the four.
        f.removePoint(3)
        assertEquals(3, f.pointCount)
        // A feature on a line layer with no points gives an area of exactly 0.
        assertEquals(0.0, Feature(layerId = layer("Line", GeometryType.LINE).uuid, name = "L").area, 0.0)

        // Deleting the layer takes its features, their points and its attachment fields with it.
        parcels.delete()
        assertNull(Layer.findById(parcels.uuid))
        assertNull(Feature.findById(f.uuid))
        assertTrue(FeaturePoint.pointsOf(f.uuid).isEmpty())
        assertTrue(Attachment.forLayer(parcels.uuid).isEmpty())
    }

    @Test
    fun featuresSnappedToAPointAreFound() {
        val lines = layer("Pipes", GeometryType.LINE)
        val a = Feature(layerId = lines.uuid, name = "A").apply { save() }
        a.addPoint(point(27.0, 85.0))
        val key = a.points[0].key
        val b = Feature(layerId = lines.uuid, name = "B").apply { save() }
        b.addPoint(point(27.1, 85.0))
        // B's second point stores A's point key as its snapId, which is the value featuresAt
        // searches for.
        b.addPoint(point(27.0, 85.0, snapId = key))
        val at = FeaturePoint.featuresAt(key)
        // Only B is returned, paired with 1, the index of its snapped point; A, which owns the
        // key, is not listed.
        assertEquals(listOf("B" to 1), at.map { it.first.name to it.second })
    }

    @Test
    fun trackWithPointsRoundTrips() {
        // MediaCounter stores a track here: id, name, label and an ARGB color.
        val track = MediaCounter("t1", "Morning", "walk", 0xFF00FF00.toInt())
        track.save()
        track.addPoint(point(27.0, 85.0))
        track.addPoint(point(27.001, 85.0))
        val t = MediaCounter.findByName("Morning")!!
        assertEquals("walk", t.label)
        assertEquals(0xFF00FF00.toInt(), t.color)
        assertEquals(2, t.pointCount)
        // Two points 0.001 degrees of latitude apart are about 111.2 m apart.
        assertEquals(111.2, t.length, 0.1)
        assertEquals(1, MediaCounter.count())
        // Deleting the track also removes its points.
        t.delete()
        assertNull(MediaCounter.find("t1"))
        assertTrue(FeaturePoint.pointsOf("t1").isEmpty())
    }
}
