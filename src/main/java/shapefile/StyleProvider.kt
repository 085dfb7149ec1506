/*
 * Loads the saved symbols of one layer table from the project database at construction, and picks
 * a symbol and a label text for each attribute record. The default row sets fieldName and
 * labelFieldName. symbolFor looks up the record's value in that field among the category rows and
 * falls back to the default symbol. save rewrites all rows of the table from the in-memory state.
 */
package shapefile

import android.content.ContentValues
import app.data.AttributeTable
import app.model.IconShape
import app.model.Symbol
import app.project.ProjectDb
import app.raster.RasterTileLayer
import app.storage.getIntValue
import app.storage.getStringValue
import kotlin.math.roundToInt

/**
 * The style of one table of an external layer, kept in the layer_style table: a default row
 * (value NULL) with the single symbol, the label field and the categorizing field, and one row per
 * category value. With no fieldName every feature gets the default symbol.
 */
class StyleProvider(val sourceName: String, val tableName: String) {

    constructor(layer: RasterTileLayer, tableName: String) : this(layer.sourceName, tableName)

    /**
     * Keyed by the category value as text, in insertion order, so save writes rows in the order
     * they were loaded or added.
     */
    val categorizedStyles = LinkedHashMap<String, CategorizedStyle>()
    var defaultStyle = CategorizedStyle(sourceName, tableName, "", null, Symbol.defaultSymbol(), "")
    var labelFieldName: String = ""
    var fieldName: String = ""

    init {
        // With no open project nothing is read, and the defaults stay.
        ProjectDb.current?.db?.rawQuery(
            "SELECT * FROM layer_style WHERE layer_id = ? AND table_name = ?",
            arrayOf(sourceName, tableName)
        )?.use { c ->
            while (c.moveToNext()) {
                val symbol = Symbol(
                    IconShape.fromName(c.getStringValue("point_shape")) ?: IconShape.getDefault(),
                    c.getIntValue("color"),
                    c.getIntValue("fill_color"),
                    c.getIntValue("line_width").toFloat(),
                )
                val field = c.getStringValue("field")
                val label = c.getStringValue("label_field")
                // A NULL value marks the default row; if there are several, the last one read
                // wins.
                if (c.isNull(c.getColumnIndex("value"))) {
                    defaultStyle = CategorizedStyle(sourceName, tableName, field, null, symbol, label)
                    labelFieldName = label
                    fieldName = field
                } else {
                    val value = c.getStringValue("value")
                    categorizedStyles[value] = CategorizedStyle(sourceName, tableName, field, value, symbol, label)
                }
            }
        }
    }

    fun save() {
        val db = ProjectDb.current!!.db
        // The delete and the inserts run in one transaction, so a failed insert leaves the old
        // rows in place; an open project is required.
        db.beginTransaction()
        try {
            db.delete("layer_style", "layer_id = ? AND table_name = ?", arrayOf(sourceName, tableName))
            db.insert("layer_style", null, values(null, defaultStyle.symbol))
            for ((value, style) in categorizedStyles) {
                db.insert("layer_style", null, values(value, style.symbol))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun values(value: String?, symbol: Symbol): ContentValues {
        val cv = ContentValues()
        cv.put("layer_id", sourceName)
        cv.put("table_name", tableName)
        // Every row, category rows included, stores the provider's fieldName and labelFieldName,
        // not the per-style ones.
        cv.put("field", fieldName)
        if (value == null) cv.putNull("value") else cv.put("value", value)
        cv.put("point_shape", symbol.shape.name)
        cv.put("color", symbol.lineColor)
        cv.put("fill_color", symbol.fillColor)
        // The width is stored as an integer: 1.6 is saved as 2 and reloads as 2.0.
        cv.put("line_width", symbol.width.roundToInt())
        cv.put("label_field", labelFieldName)
        return cv
    }

    /** The symbol of a record: its category's when the field value has one, else the default. */
    fun symbolFor(table: AttributeTable, recordIndex: Int): Symbol {
        if (fieldName.isEmpty()) return defaultStyle.symbol
        // A field name that is not a column of the table gives the default symbol.
        val value = valueOf(table, recordIndex, fieldName) ?: return defaultStyle.symbol
        return categorizedStyles[value]?.symbol ?: defaultStyle.symbol
    }

    /** The label of a record, or null when no label field is set. */
    fun labelFor(table: AttributeTable, recordIndex: Int): String? {
        if (labelFieldName.isEmpty()) return null
        return valueOf(table, recordIndex, labelFieldName)
    }

    private fun valueOf(table: AttributeTable, recordIndex: Int, field: String): String? {
        val i = table.columns.indexOf(field)
        if (i < 0) return null
        // A missing record or cell reads as the empty string; other values are compared by their
        // toString text, so a numeric 3 matches the category "3".
        return (table.records.getOrNull(recordIndex)?.getOrNull(i) ?: "").toString()
    }
}
