/*
 * Represents a geotagged photo stored as two rows, one in the photos table (uuid, remarks, file
 * name) and one in the points table (position, elevation, times, fix quality), both keyed by the
 * same uuid. saveToDb and deleteFromDb change both tables together, and the companion's loaders
 * rebuild a Photo by reading the photo row and then looking up its point row. Most database calls
 * go through ProjectDb.current with a non-null assertion, so a project must be open before they
 * run. The companion also decodes two marker bitmaps once, when it is first used.
 */
package app.photo

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.project.ProjectDb
import app.storage.UnitFormatter
import app.storage.getDoubleValue
import app.storage.getIntValue
import app.storage.getLongValue
import app.storage.getPhotosFolder
import app.storage.getStringValue
import app.geo.LatLng
import app.map.MapMarker
import app.model.FeaturePoint
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.R
import java.io.File

class Photo(
  val UUID: String,
  val lat: Double,
  val lon: Double,
  val elv: Double,
  var Remarks: String,
  val time: Long,
  private val startTime: Long,
  val fixQuality: Int,
  val PhotoFileName: String,
) {
  val latLng: LatLng
    get() = LatLng(lat, lon)

  /**
   * Writes the new position only to the points table. The lat and lon of this object are vals and
   * stay unchanged, so callers see the moved position only after reloading through findByUuid or
   * loadAll.
   */
  fun updatePosition(position: LatLng?) {
    // only points with fix quality 0 are moved
    if (fixQuality != 0)
      return
    if (position == null)
      return
    // update position in points table
    val values = ContentValues()
    values.put("lat", position.lat)
    values.put("lon", position.lon)
    ProjectDb.current!!.db.update("points", values, "uuid=?", arrayOf(UUID))
  }

  val mapMarker: MapMarker?
    get() {
      return MapMarker.create(latLng, 18.0f)
    }

  /**
   * Emits WKT with x as longitude and y as latitude, so lat 27.7, lon 85.3 and elv 1300 give
   * "POINT Z (85.3 27.7 1300)", each number shaped by the shared unit formatters.
   */
  fun toWkt(): String {
    return "POINT Z (${UnitFormatter.coordinateFormat.format(lon)} ${
      UnitFormatter.coordinateFormat.format(lat)} ${UnitFormatter.elevationFormat.format(elv)})"
  }

  fun saveToDb() {
    val photoValues: ContentValues = ContentValues()
    photoValues.put("uuid", UUID)
    photoValues.put("remarks", Remarks)
    photoValues.put("photo_path", PhotoFileName)

    // The point row uses the photo uuid as both uuid and fid. That lets the loaders find it by
    // uuid while the deletes below remove it by fid.
    val ptValues: ContentValues = ContentValues()
    ptValues.put("uuid", UUID)
    ptValues.put("fid", UUID)
    ptValues.put("lat", lat)
    ptValues.put("lon", lon)
    ptValues.put("elv", elv)
    ptValues.put("time", time)
    ptValues.put("start_time", startTime)
    ptValues.put("seq", 0)
    ptValues.put("instrument_ht", 0)
    ptValues.put("fix_quality", fixQuality)

    // Existing rows are deleted before the inserts, so calling save again on the same uuid
    // replaces the pair rather than adding duplicates.
    ProjectDb.current!!.db.execSQL("DELETE FROM photos WHERE uuid=?",
      arrayOf(UUID)
    )
    ProjectDb.current!!.db.execSQL("DELETE FROM points WHERE fid=?",
      arrayOf(UUID)
    )
    ProjectDb.current!!.db.insert("photos", null, photoValues)
    ProjectDb.current!!.db.insert("points", null, ptValues)
  }

  fun deleteFromDb() {
    ProjectDb.current!!.db.execSQL("DELETE FROM photos WHERE uuid=?",
      arrayOf(UUID)
    )
    ProjectDb.current!!.db.execSQL("DELETE FROM points WHERE fid=?",
      arrayOf(UUID)
    )
    // The image file is resolved against the photos folder by its stored name and removed only if
    // it is present.
    val file = File(getPhotosFolder(), PhotoFileName)
    if (file.exists()) {
      file.delete()
    }
  }

  companion object queries {

    val photo: Bitmap?
    val photoDrawn: Bitmap?

    init {
      photo = BitmapFactory.decodeResource(
        App.AppContext.resources, R.drawable.map_photo
      )
      photoDrawn = BitmapFactory.decodeResource(
        App.AppContext.resources, R.drawable.map_photo_drawn
      )
    }

    /**
     * Maps a points row to a FeaturePoint by column name, so any points row works whatever the
     * column order.
     */
    fun fromCursor(cursor: Cursor): FeaturePoint {
      return FeaturePoint(
        uuid = cursor.getStringValue("uuid"),
        fid = cursor.getStringValue("fid"),
        seq = cursor.getIntValue("seq"),
        lat = cursor.getDoubleValue("lat"),
        lon = cursor.getDoubleValue("lon"),
        elv = cursor.getDoubleValue("elv"),
        orthoHt = cursor.getDoubleValue("ortho_ht"),
        time = cursor.getLongValue("time"),
        startTime = cursor.getLongValue("start_time"),
        instrumentHt = cursor.getDoubleValue("instrument_ht"),
        fixQuality = cursor.getIntValue("fix_quality", 1),
        speed = cursor.getDoubleValue("speed"),
        snapId = cursor.getStringValue("snap_id"),
        additionalData = cursor.getStringValue("additional_data"),
      )
    }

    fun loadAll(): ArrayList<Photo> {
      val out = ArrayList<Photo>()
      val cursor = ProjectDb.current!!.query(
        "SELECT * FROM photos;"
      )
      if (cursor.moveToFirst()) {
        do {
          // A photo row whose point row is missing is skipped, so the list can be shorter than
          // count().
          val fp = findPointByUuid(cursor.getStringValue("uuid"))
          if (fp != null) {
            out.add(
              Photo(
                cursor.getStringValue("uuid"),
                fp.lat, fp.lon, fp.elv,
                cursor.getStringValue("remarks"),
                fp.time, fp.startTime, fp.fixQuality,
                cursor.getStringValue("photo_path"),
              )
            )
          }
        } while (cursor.moveToNext())
      }
      cursor.close()
      return out
    }

    fun findByUuid(uuid: String): Photo? {
      val cursor = ProjectDb.current!!.db.rawQuery(
        "SELECT * FROM photos where uuid=?", arrayOf(uuid)
      )
      // Returns null when the photo row or its point row is missing. The cursor is closed on each
      // of the three exit paths.
      if (cursor.moveToFirst()) {
        val fp = findPointByUuid(uuid)
        if (fp == null) {
          cursor.close()
          return null
        }
        val result = Photo(
          cursor.getStringValue("uuid"),
          fp.lat,
          fp.lon, fp.elv,
          cursor.getStringValue("remarks"),
          fp.time,
          fp.startTime,
          fp.fixQuality,
          cursor.getStringValue("photo_path"),
        )
        cursor.close()
        return result
      }
      cursor.close()
      return null
    }

    fun count(): Int {
      var result = 0
      // Returns 0 when no project is open instead of throwing. count(*) always yields one row, so
      // moveToFirst is not checked.
      val cursor = ProjectDb.current?.query(
        "SELECT count(*) from photos;"
      )
      if (cursor != null) {
        cursor.moveToFirst()
        result = cursor.getInt(0)
        cursor.close()
      }
      return result
    }

    fun findPointByUuid(uuid: String): FeaturePoint? {
      // The trailing !! makes this throw when no project is open, unlike count().
      val cursor = ProjectDb.current?.db?.rawQuery(
        "SELECT * FROM points WHERE uuid=?;",
        arrayOf(uuid)
      )!!
      var fp: FeaturePoint? = null
      if (cursor.moveToFirst()) {
        fp = fromCursor(cursor)
      }
      cursor.close()
      return fp
    }
  }
}
