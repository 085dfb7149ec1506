/*
 * Answers the search box's suggestion queries from the open project. query takes the typed text
 * from the URI's last segment, and suggestions fills a MatrixCursor in order: a coordinate row,
 * then matching features, tracks and photos. The provider is read-only.
 */
package np.com.softwel.nwash_wq

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import app.model.Feature
import app.model.MediaCounter
import app.photo.Photo
import app.project.ProjectDb

/**
 * The suggestions of the map search. Each row's intent data is what MapsActivity's ACTION_SEARCH
 * handler reads: "GEO||lat,lon" or "GEO||minLon,minLat,maxLon,maxLat" for typed coordinates,
 * "FEATURE||uuid", "TRACK||key" and "PHOTO||uuid" for the open project's features, tracks and
 * photos whose name (remarks for photos) contains the typed text.
 */
class SearchSuggestionProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // A URI that ends in the bare suggest path carries no typed text, which gives an empty
        // cursor with no rows.
        val text = if (uri.lastPathSegment == SearchManager.SUGGEST_URI_PATH_QUERY) "" else uri.lastPathSegment ?: ""
        return suggestions(text.trim())
    }

    fun suggestions(text: String): MatrixCursor {
        val cursor = MatrixCursor(COLUMNS)
        fun add(title: String, detail: String, data: String) {
            // _ID is the row count before the row is added, so rows are numbered 0, 1, 2 in order.
            cursor.addRow(arrayOf<Any>(cursor.count, title, detail, data))
        }
        if (text.isEmpty()) return cursor
        val numbers = text.split(",").map { it.trim().toDoubleOrNull() }
        // Two or four comma-separated numbers make a location row: "27.7, 85" gives
        // GEO||27.7,85.0, since each number is rewritten as a Double. Three numbers, or any entry
        // that is not a number, give no row.
        if ((numbers.size == 2 || numbers.size == 4) && numbers.all { it != null }) {
            add(text, "Location", "GEO||" + numbers.joinToString(","))
        }
        // The coordinate row needs no project; the project rows do.
        if (ProjectDb.current == null) return cursor
        for (f in Feature.all()) {
            // Matching ignores case and finds the text anywhere in the name.
            if (f.name.contains(text, true)) add(f.name, f.layerName, "FEATURE||" + f.uuid)
        }
        for (t in MediaCounter.all()) {
            if (t.name.contains(text, true)) add(t.name, "Track", "TRACK||" + t.key)
        }
        for (p in Photo.loadAll()) {
            if (p.Remarks.contains(text, true)) add(p.Remarks, "Photo", "PHOTO||" + p.UUID)
        }
        return cursor
    }

    override fun getType(uri: Uri): String = SearchManager.SUGGEST_MIME_TYPE

    /**
     * Writes are not supported: insert returns null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private val COLUMNS = arrayOf(
            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        )
    }
}
