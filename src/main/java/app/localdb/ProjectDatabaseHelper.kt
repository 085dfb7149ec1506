/*
 * Keeps a local SQLite copy of reference data (provinces, districts, municipalities, projects,
 * water-quality identities and labs), refreshes it from the server, and reads it back into a
 * LocalDataCache. Both sync methods make a blocking HTTP GET with a bearer token from
 * LoginService, then replace table rows inside one transaction, so any failure after
 * beginTransaction keeps the old rows. loadAllLocalData reads each table into the matching cache
 * list. Server JSON keys are renamed to shorter column names on insert (for example province_name
 * becomes name), and the read side relies on those column names.
 */
package app.localdb

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.storage.getIntValue
import app.storage.getStringValue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ProjectDatabaseHelper(private var activity: Activity) :
    SQLiteOpenHelper(activity, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "projectcode.db"
        /**
         * Raising this makes onUpgrade drop all six tables, so the local data is empty until the
         * next successful sync.
         */
        private const val DB_VERSION = 5
    }

    /**
     * Reads every row of the six tables, one table after another, into a new cache. Nothing is
     * filtered or sorted here; the cache's per-parent lookups do that. An empty table gives an
     * empty list.
     */
    fun loadAllLocalData(): LocalDataCache {
        val db = writableDatabase
        val cache = LocalDataCache()

        // PROVINCES
        db.rawQuery("SELECT * FROM province", null).also { c ->
            if (c != null && c.moveToFirst()) {
                // moveToFirst returns false on an empty cursor, so zero rows skip the loop. The
                // do-while handles the current row before advancing.
                do {
                    cache.provinces.add(
                        CodeName(
                            code = c.getStringValue("code"),
                            name = c.getStringValue("name")
                        )
                    )
                } while (c.moveToNext())
            }
            // The cursor is closed whether or not any rows were read.
            c?.close()
        }

        // DISTRICTS
        db.rawQuery("SELECT * FROM districts", null).also { c ->
            if (c != null && c.moveToFirst()) {
                do {
                    // Arguments are passed by position, so this column order has to follow the
                    // constructor's parameter order.
                    cache.districts.add(
                        Region(
                            c.getStringValue("province_code"),
                            c.getStringValue("code"),
                            c.getStringValue("name")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
        }

        // MUNICIPALITIES
        db.rawQuery("SELECT * FROM municipality", null).also { c ->
            if (c != null && c.moveToFirst()) {
                do {
                    cache.municipalities.add(
                        AreaInfo(
                            c.getStringValue("province_code"),
                            c.getStringValue("district_code"),
                            c.getStringValue("code"),
                            c.getStringValue("name")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
        }

        // PROJECTS
        db.rawQuery("SELECT * FROM projects", null).also { c ->
            if (c != null && c.moveToFirst()) {
                do {
                    // Rows are keyed by mun_code, which is the field projectsForMunicipality in
                    // the cache filters on.
                    cache.projects.add(
                        MunicipalityInfo(
                            c.getStringValue("mun_code"),
                            c.getStringValue("code"),
                            c.getStringValue("name")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
        }

        // WATER QUALITY IDENTITIES
        db.rawQuery("SELECT * FROM wq_identity", null).also { c ->
            if (c != null && c.moveToFirst()) {
                do {
                    // The id column is read as an int. Sync stores project_id as text, and the
                    // INTEGER column affinity keeps numeric text as an integer.
                    cache.wqIdentities.add(
                        ProjectInfo(
                            c.getIntValue("id"),
                            c.getStringValue("project_name"),
                            c.getStringValue("org_name")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
        }

        // LABS
        db.rawQuery("SELECT * FROM labs", null).also { c ->
            if (c != null && c.moveToFirst()) {
                do {
                    // Columns are looked up by name, so the order of the sync insert does not
                    // matter here. Only the order of these constructor arguments does.
                    cache.labs.add(
                        Lab(
                            c.getStringValue("uuid"),
                            c.getStringValue("lab_name"),
                            c.getStringValue("lab_reg_no"),
                            c.getStringValue("province_code"),
                            c.getStringValue("district_code"),
                            c.getStringValue("mun_code")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
        }

        return cache
    }

    /**
     * Replaces the province, districts, municipality, wq_identity and labs tables from one server
     * response. The projects table is left alone because it is synced per municipality. Returns
     * true only after every array has been inserted and the transaction is marked successful.
     */
    fun syncLocalBodies(): Boolean {
        val url = baseUrl + "waterquality/sync_local_bodies"

        val client = OkHttpClient()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer ${LoginService.getToken()}")
            .addHeader("Content-Type", "application/json").build()
        var db: SQLiteDatabase? = null
        try {
            // Blocks the calling thread. A non-2xx status returns false before the database is
            // opened, so db stays null and finally does nothing.
            val resp: Response = client.newCall(request).execute()
            if (!resp.isSuccessful) {
                return false
            }

            db = writableDatabase

            // Clear old cached data; the deletes are rolled back with the inserts if sync fails
            db.beginTransaction()
            db.delete("province", null, null)
            db.delete("districts", null, null)
            db.delete("municipality", null, null)
            db.delete("wq_identity", null, null)
            db.delete("labs", null, null)

            // The transaction is already open here. A null body returns false without
            // setTransactionSuccessful, so endTransaction brings back the deleted rows.
            val response = resp.body?.string() ?: return false
            // Malformed JSON, or a missing array key such as "labs", throws JSONException. The
            // catch then rolls back every earlier delete and insert in this call, not just the
            // failing section.
            val json = JSONObject(response)

            // PROVINCES
            val provinces = json.getJSONArray("province")
            // For example, a province array of 3 objects inserts 3 rows, with each object's
            // province_code going into column code.
            for (i in 0 until provinces.length()) {
                val item = provinces.getJSONObject(i)
                val cv = ContentValues().apply {
                    put("code", item.getString("province_code"))
                    put("name", item.getString("province_name"))
                }
                db.insert("province", null, cv)
            }

            // DISTRICTS
            val districts = json.getJSONArray("districts")
            for (i in 0 until districts.length()) {
                val item = districts.getJSONObject(i)
                val cv = ContentValues().apply {
                    put("province_code", item.getString("province_code"))
                    put("code", item.getString("district_code"))
                    put("name", item.getString("district_name"))
                }
                db.insert("districts", null, cv)
            }

            // MUNICIPALITIES
            val municipalities = json.getJSONArray("municipality")
            for (i in 0 until municipalities.length()) {
                val item = municipalities.getJSONObject(i)
                val cv = ContentValues().apply {
                    put("province_code", item.getString("province_code"))
                    put("district_code", item.getString("district_code"))
                    put("code", item.getString("mun_code"))
                    put("name", item.getString("mun_name"))
                }
                db.insert("municipality", null, cv)
            }

            // WATER QUALITY IDENTITIES
            val wqData = json.getJSONArray("wq_identities")
            for (i in 0 until wqData.length()) {
                val item = wqData.getJSONObject(i)
                val cv = ContentValues().apply {
                    put("id", item.getString("project_id"))
                    put("project_name", item.getString("project_name"))
                    put("org_name", item.getString("org_name"))
                }
                db.insert("wq_identity", null, cv)
            }

            // LABS
            val labs = json.getJSONArray("labs")
            for (i in 0 until labs.length()) {
                val item = labs.getJSONObject(i)
                val cv = ContentValues().apply {
                    put("uuid", item.getString("uuid"))
                    put("lab_reg_no", item.getString("lab_reg_no"))
                    put("lab_name", item.getString("lab_name"))
                    put("province_code", item.getString("province_code"))
                    put("district_code", item.getString("district_code"))
                    put("mun_code", item.getString("mun_code"))
                }
                db.insert("labs", null, cv)
            }

            // This must come before endTransaction (in finally); otherwise endTransaction rolls
            // back every delete and insert made since beginTransaction.
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
            // back. db is null when the failure came before writableDatabase.
            db?.endTransaction()
        }
        return false
    }

    /**
     * Refreshes only the projects rows whose mun_code equals the argument; rows for other
     * municipalities are kept. It follows the same transaction and failure rules as
     * syncLocalBodies.
     */
    fun syncProjectsForMunicipality(mun_code: String): Boolean {
        val url = baseUrl + "projectsync/get_projects?mun_code=${mun_code}"

        val client = OkHttpClient()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer ${LoginService.getToken()}")
            .addHeader("Content-Type", "application/json").build()
        var db: SQLiteDatabase? = null
        try {
            val resp: Response = client.newCall(request).execute()
            if (!resp.isSuccessful) {
                return false
            }

            db = writableDatabase

            // The transaction starts before the body is read, so a null body or bad JSON ends it
            // without success and the delete never takes effect.
            db.beginTransaction()
            val response = resp.body?.string() ?: return false
            val projects = JSONObject(response).getJSONArray("projects")

            // The delete runs only after the "projects" array parsed, and it binds mun_code as an
            // argument rather than building it into the SQL.
            db.execSQL("DELETE FROM projects WHERE mun_code=?;", arrayOf(mun_code))

            for (i in 0 until projects.length()) {
                val item = projects.getJSONObject(i)
                val cv = ContentValues().apply {
                    // mun_code comes from the argument, not the JSON, so new rows match the delete
                    // above and later cache lookups by this municipality.
                    put("mun_code", mun_code)
                    put("code", item.getString("pro_code"))
                    put("name", item.getString("pro_name"))
                }
                db.insert("projects", null, cv)
            }

            // Without this call, endTransaction in finally would discard both the delete and the
            // inserts.
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db?.endTransaction()
        }
        return false
    }

    /**
     * The tables have no keys or unique constraints, so duplicate rows are stored as given. The
     * sync methods delete before inserting so that repeated syncs do not pile up copies. Column
     * names here must match those read in loadAllLocalData.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE province(code TEXT, name TEXT);")
        db.execSQL("CREATE TABLE districts(province_code TEXT,code TEXT, name TEXT);")
        db.execSQL("CREATE TABLE municipality(province_code TEXT,district_code TEXT,code TEXT, name TEXT);")
        db.execSQL("CREATE TABLE projects(mun_code TEXT, code TEXT, name TEXT);")
        db.execSQL("CREATE TABLE wq_identity(id INTEGER, project_name TEXT, org_name TEXT);")
        db.execSQL("CREATE TABLE labs(uuid TEXT, lab_name TEXT, lab_reg_no TEXT, province_code TEXT, district_code TEXT, mun_code TEXT);")
    }

    /**
     * The version numbers are ignored. Every upgrade drops all data and recreates empty tables
     * through onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS province;")
        db.execSQL("DROP TABLE IF EXISTS districts;")
        db.execSQL("DROP TABLE IF EXISTS municipality;")
        db.execSQL("DROP TABLE IF EXISTS projects;")
        db.execSQL("DROP TABLE IF EXISTS wq_identity;")
        db.execSQL("DROP TABLE IF EXISTS labs;")
        onCreate(db)
    }
}
