/*
 * Base class for external layers stored in the project's external_layers table, plus the loader
 * that turns rows back into concrete layer types. Rows are dispatched by source_type to the
 * matching subclass constructor. Subclasses write their own columns through toValues, which save()
 * calls after the common ones. Reading returns nothing when no project is open, while save and
 * delete require an open project.
 */
package app.maplayer

import android.content.ContentValues
import android.database.Cursor
import app.geopackage.GeoPackageLayer
import app.layers.LayerSourceType
import app.layers.TileLayer
import app.mbtiles.MbtilesLayer
import app.model.LayerItem
import app.project.ProjectDb
import app.storage.getBooleanValue
import app.storage.getIntValue
import app.storage.getStringValue
import app.vector.VectorLayer
import app.wms.WmsLayer
import shapefile.ShapefileLayer
import java.util.UUID

/**
 * An external layer of the project (file or server), one row of the external_layers table.
 * New layers get a random uuid; save() inserts or replaces the row.
 */
abstract class MapLayer(
    id: String?,
    var name: String,
    var path: String,
    visible: Boolean,
    var zIndex: Int,
    val sourceType: LayerSourceType,
) : LayerItem {

    /**
     * An id read from the table is kept. Null means a new layer, which gets a random UUID once, at
     * construction.
     */
    val id: String = id ?: UUID.randomUUID().toString()

    /**
     * Same value as id.
     */
    val layerId: String
        get() = id

    override var isVisible: Boolean = visible

    /**
     * Read-only view of isVisible, used for the active column.
     */
    val visible: Boolean
        get() = isVisible

    /** Drawing opacity, 0..1. The table has no column for it, so it is always fully opaque. */
    var opacity: Float = 1f

    /**
     * Called after the shared columns are put, so a subclass value under the same key would win.
     */
    protected open fun toValues(cv: ContentValues) {}

    fun save() {
        val cv = ContentValues()
        cv.put("uuid", id)
        cv.put("name", name)
        cv.put("source_type", sourceType.value())
        cv.put("full_path", path)
        cv.put("z_index", zIndex)
        cv.put("active", visible)
        toValues(cv)
        // The !! throws when no project is open. CONFLICT_REPLACE deletes any row that clashes on
        // a unique constraint before inserting.
        ProjectDb.current!!.db.insertWithOnConflict("external_layers", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun update() = save()

    /**
     * The style rows stored under this layer's id are deleted too.
     */
    fun delete() {
        val db = ProjectDb.current!!.db
        db.delete("external_layers", "uuid = ?", arrayOf(id))
        db.delete("layer_style", "layer_id = ?", arrayOf(id))
    }

    companion object {
        /** All external layers of the current project, by z_index. */
        val all: List<MapLayer>
            get() = load(null)

        fun findById(id: String): MapLayer? = load(id).firstOrNull()

        private fun load(id: String?): List<MapLayer> {
            // With no open project this returns an empty list instead of failing.
            val db = ProjectDb.current?.db ?: return emptyList()
            val cur = if (id == null) {
                db.rawQuery("SELECT * FROM external_layers ORDER BY z_index", null)
            } else {
                db.rawQuery("SELECT * FROM external_layers WHERE uuid = ?", arrayOf(id))
            }
            val ret = ArrayList<MapLayer>()
            // use closes the cursor even if converting a row throws.
            cur.use {
                while (it.moveToNext()) {
                    // Rows whose source_type is not recognised convert to null and are skipped.
                    fromCursor(it)?.let { l -> ret.add(l) }
                }
            }
            return ret
        }

        private fun fromCursor(c: Cursor): MapLayer? {
            val id = c.getStringValue("uuid")
            val name = c.getStringValue("name")
            val path = c.getStringValue("full_path")
            val z = c.getIntValue("z_index")
            val active = c.getBooleanValue("active")
            return when (LayerSourceType.fromValue(c.getStringValue("source_type"))) {
                // Tile and WMS layers also read the cache column, WMS reads its layer name, and
                // GeoPackage reads its gpkg_layers text.
                LayerSourceType.XYZ -> TileLayer(id, name, path, active, c.getBooleanValue("cache"), z)
                LayerSourceType.WMS -> WmsLayer(id, name, path, c.getStringValue("wms_layer_name"), active, c.getBooleanValue("cache"), z)
                LayerSourceType.MBTILES -> MbtilesLayer(id, name, path, active, z)
                LayerSourceType.SHAPEFILE -> ShapefileLayer(id, name, path, active, z)
                LayerSourceType.GEOJSON -> VectorLayer(id, name, path, active, z)
                LayerSourceType.GEOPACKAGE -> GeoPackageLayer(id, name, path, active, z, c.getStringValue("gpkg_layers"))
                null -> null
            }
        }

        /** Layers of one kind, for the map's registries. */
        inline fun <reified T : MapLayer> allOf(): List<T> = all.filterIsInstance<T>()
    }
}
