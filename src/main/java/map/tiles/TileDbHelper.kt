/*
 * Opens the SQLite file at dbPath at version 1. When that file holds no schema yet, creates a
 * tiles table keyed by zoom, column and row, with each tile's image bytes stored as a blob.
 */
package map.tiles

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TileDbHelper(context: Context, dbPath: String) : SQLiteOpenHelper(context, dbPath, null, 1) {
    private val createTableSql =
        ("CREATE TABLE tiles("
                + "zoom_level INTEGER,"
                + "tile_column INTEGER,"
                + "tile_row INTEGER,"
                + "tile_data BLOB"
                + ")")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
