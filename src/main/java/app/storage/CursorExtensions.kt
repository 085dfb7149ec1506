/*
 * Extension helpers: Cursor getters that look up a column by name and return a default when
 * getColumnIndex reports it missing with -1. The file also holds a drawer toggle, a bounding box
 * overlap test and short toasts from a context or a fragment. None of them keeps state.
 */
package app.storage

import android.content.Context
import android.database.Cursor
import android.view.View
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.geo.BoundingBox

/**
 * A missing column gives null instead of throwing.
 */
fun Cursor.getBlobOrNull(columnName: String): ByteArray? {
    val columnIndex = this.getColumnIndex(columnName)
    return if (columnIndex < 0) null else this.getBlob(columnIndex)
}

/**
 * Any nonzero value is true. A missing column reads as 0, so false.
 */
fun Cursor.getBooleanValue(columnName: String): Boolean {
    return this.getIntValue(columnName) != 0
}

fun Cursor.getDoubleValue(columnName: String): Double {
    val columnIndex = this.getColumnIndex(columnName)
    // A missing column gives 0.0, which reads the same as a stored zero.
    return if (columnIndex < 0) 0.0 else this.getDouble(columnIndex)
}

fun Cursor.getFloatValue(columnName: String): Float {
    val columnIndex = this.getColumnIndex(columnName)
    return if (columnIndex < 0) 0f else this.getFloat(columnIndex)
}

fun Cursor.getIntValue(columnName: String, defaultVal: Int = 0): Int {
    val columnIndex = this.getColumnIndex(columnName)
    // defaultVal applies only when the column is missing; a column that is present is read as is.
    return if (columnIndex < 0) defaultVal else this.getInt(columnIndex)
}

fun Cursor.getLongValue(columnName: String): Long {
    val columnIndex = this.getColumnIndex(columnName)
    return if (columnIndex < 0) 0 else this.getLong(columnIndex)
}

/**
 * A missing column, a null value or any exception all yield "", so callers cannot tell absent from
 * empty.
 */
fun Cursor.getStringValue(columnName: String): String {
    return try {
        val columnIndex = this.getColumnIndex(columnName)
        if (columnIndex < 0) "" else this.getString(columnIndex) ?: ""
    }
    catch (ex: Exception) {
        ""
    }
}

fun DrawerLayout.toggleDrawer(drawerView: View) {
    // Opens the drawer when it is closed and closes it when it is open.
    if (this.isDrawerOpen(drawerView)) this.closeDrawer(drawerView) else this.openDrawer(drawerView)
}

/**
 * The checks are strict, so touching edges count as intersecting. A box with max x 10 intersects
 * one with min x 10. Each box needs min <= max on both axes.
 */
fun BoundingBox.intersects(comparedBounds: BoundingBox): Boolean {
    // Each test rejects when one box lies wholly beyond the other on one side, and if none of them
    // fires the boxes overlap.
    if (southWest.lat > comparedBounds.northEast.lat) return false
    if (northEast.lat < comparedBounds.southWest.lat) return false
    if (southWest.lon > comparedBounds.northEast.lon) return false
    if (northEast.lon < comparedBounds.southWest.lon) return false

    return true
}

fun Context.showToast(textID: Int) {
    // All toasts use LENGTH_SHORT; textID is a string resource id.
    Toast.makeText(this, textID, Toast.LENGTH_SHORT).show()
}

fun Context.showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Fragment.showToast(textID: Int) {
    // Uses the fragment's current context.
    Toast.makeText(this.context, textID, Toast.LENGTH_SHORT).show()
}

fun Fragment.showToast(text: String) {
    Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show()
}
