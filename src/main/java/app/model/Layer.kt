/*
 * Models a feature layer and its row in feature_layers, with helpers that query its features and
 * fields by uuid. create() only builds a layer; add() must store it once, and later edits go
 * through save(), which only updates an existing row. The symbol is flattened into separate
 * columns and rebuilt on read, with defaults for an unknown shape or geometry. delete() cascades
 * through values, points, features and fields in one transaction.
 */
package app.model

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getBlobOrNull
import app.storage.getBooleanValue
import app.storage.getIntValue
import app.storage.getStringValue
import java.util.UUID

/**
 * A feature layer of the open project: a row of feature_layers, with its attribute fields
 * (attribute_fields) and its features.
 */
class Layer(
    val uuid: String,
    var name: String,
    var group: String,
    val geometryType: GeometryType,
    var symbol: Symbol,
    var labelField: String,
    override var isVisible: Boolean,
    var drawn: Boolean,
    var zIndex: Int,
) : LayerItem {

    /**
     * Queried on every access rather than cached.
     */
    val attachments: List<Attachment>
        get() = Attachment.forLayer(uuid)
    /**
     * Queried on every access, in rowid order.
     */
    val features: List<Feature>
        get() = findFeatures(uuid)

    private fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("uuid", uuid)
        cv.put("name", name)
        cv.put("group_name", group)
        cv.put("geom_type", geometryType.name)
        cv.put("point_symbol", symbol.shape.name)
        cv.put("color", symbol.lineColor)
        cv.put("fill_color", symbol.fillColor)
        // The width is stored as a whole number, so 2.5 is saved as 2.
        cv.put("line_width", symbol.width.toInt())
        cv.put("label_field_id", labelField)
        cv.put("active", isVisible)
        cv.put("drawn", drawn)
        // The custom symbol image is stored as a blob column.
        cv.put("png_symbol", symbol.customImage)
        cv.put("z_index", zIndex)
        return cv
    }

    /** Writes the layer's row (name, group, symbol, label field, visibility, order). */
    fun save() {
        // Because this only updates, a layer that was never added has no row, and nothing is
        // written.
        ProjectDb.current!!.db.update("feature_layers", toContentValues(), "uuid=?", arrayOf(uuid))
    }

    /** Deletes the layer with its fields, its features, their points and attribute values. */
    fun delete() {
        val db = ProjectDb.current!!.db
        db.beginTransaction()
        try {
            val args = arrayOf(uuid)
            // Values and points are found through the layer's features, so these deletes must run
            // before the features are deleted.
            db.execSQL("DELETE FROM attribute_values WHERE item_id IN (SELECT uuid FROM features WHERE layer_id=?)", args)
            db.execSQL("DELETE FROM points WHERE fid IN (SELECT uuid FROM features WHERE layer_id=?)", args)
            db.delete("features", "layer_id=?", args)
            db.delete("attribute_fields", "layer_id=?", args)
            db.delete("feature_layers", "uuid=?", args)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun toString(): String = name

    companion object {

        private fun fromCursor(cursor: Cursor): Layer {
            // An unknown point_symbol falls back to CIRCLE.
            val symbol = Symbol(
                IconShape.fromName(cursor.getStringValue("point_symbol")) ?: IconShape.getDefault(),
                cursor.getIntValue("color"),
                cursor.getIntValue("fill_color"),
                cursor.getIntValue("line_width").toFloat(),
                cursor.getBlobOrNull("png_symbol"),
            )
            // An unknown geom_type reads as POINT.
            return Layer(
                cursor.getStringValue("uuid"),
                cursor.getStringValue("name"),
                cursor.getStringValue("group_name"),
                GeometryType.fromName(cursor.getStringValue("geom_type")) ?: GeometryType.POINT,
                symbol,
                cursor.getStringValue("label_field_id"),
                cursor.getBooleanValue("active"),
                cursor.getBooleanValue("drawn"),
                cursor.getIntValue("z_index"),
            )
        }

        private fun select(where: String, args: Array<String>): ArrayList<Layer> {
            val out = ArrayList<Layer>()
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT * FROM feature_layers $where", args)
            if (cursor.moveToFirst()) {
                do {
                    out.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }

        /** All layers in drawing order (z_index, then name). */
        fun getAll(): List<Layer> = select("ORDER BY z_index, name", arrayOf())
        fun findById(id: String): Layer? = select("WHERE uuid=?", arrayOf(id)).firstOrNull()

        /**
         * Compares with SQLite's default case-sensitive equality, while isNameAvailable ignores
         * case.
         */
        fun findByName(name: String): Layer? = select("WHERE name=?", arrayOf(name)).firstOrNull()

        /** Returns 0 when no project is open. */
        fun count(): Int {
            // The safe calls return 0 before any query when no project is open.
            val cursor = ProjectDb.current?.db?.rawQuery("SELECT count(*) FROM feature_layers", null) ?: return 0
            val n = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return n
        }

        /** The distinct non-empty group names, sorted. */
        fun getGroups(): ArrayList<String> {
            val out = ArrayList<String>()
            // Both NULL and empty group names are left out.
            val cursor = ProjectDb.current!!.db.rawQuery(
                "SELECT DISTINCT group_name FROM feature_layers WHERE group_name IS NOT NULL AND group_name<>'' ORDER BY group_name", null)
            if (cursor.moveToFirst()) {
                do {
                    out.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }

        fun findFeatures(layerId: String): List<Feature> = Feature.select("WHERE layer_id=? ORDER BY rowid", arrayOf(layerId))

        /** A name no other layer has (names are unique, compared without case). */
        fun isNameAvailable(name: String): Boolean {
            // The candidate is trimmed and compared without case, so " roads " counts as taken
            // when "Roads" exists.
            return getAll().none { it.name.equals(name.trim(), ignoreCase = true) }
        }

        /** A layer name must not be blank and must not be taken. */
        fun isValidName(name: String): Boolean {
            // isNotBlank rejects whitespace-only names before the lookup runs.
            return name.isNotBlank() && isNameAvailable(name)
        }

        /** A new visible layer, drawn above the others; add() stores it. */
        fun create(name: String, geometryType: GeometryType, symbol: Symbol, drawn: Boolean): Layer {
            // The new layer sits one above the current highest z_index, or gets 1 when there are
            // no layers.
            val top = getAll().maxOfOrNull { it.zIndex } ?: 0
            // The layer is visible, with an empty group and no label field.
            return Layer(UUID.randomUUID().toString(), name.trim(), "", geometryType, symbol, "", true, drawn, top + 1)
        }

        fun add(layer: Layer) {
            // insertOrThrow throws SQLException when the row cannot be inserted.
            ProjectDb.current!!.db.insertOrThrow("feature_layers", null, layer.toContentValues())
        }
    }
}
