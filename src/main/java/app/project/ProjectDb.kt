/*
 * Keeps one project open at a time as an SQLite file named <name>.swm2 in the projects folder, and
 * holds it as the process-wide current project in the companion object. Opening a project closes
 * the previous handle, builds a new ProjectDb and then calls the registered listener. The
 * constructor opens the file through DbHelper; if that fails, it records the name and falls back
 * to the default project. DbHelper builds the full schema for new files, or migrates older files
 * one step at a time up to version 114. The instance methods run raw SQL and read or replace the
 * project_info and project_attributes tables.
 */
package app.project

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import android.widget.Toast
import app.layers.LayerSourceType
import app.storage.Settings
import app.storage.getBooleanValue
import app.storage.getIntValue
import app.storage.getStringValue
import app.storage.getProjectsFolder
import java.io.File
import java.text.Collator
import java.util.Locale
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.nwash.NewProjectActivity

class ProjectDb(name: String) {

    companion object {
        /**
         * Called with the project name after openProject or createDefaultProject has replaced the
         * current instance; by default it does nothing.
         */
        private var onProjectOpened: (projectName: String) -> Unit = {}
        private var instance: ProjectDb? = null
        /**
         * Set by open() before the file is touched, so it holds the last name any instance tried,
         * including a fallback to the default project.
         */
        private var currentName: String = ""

        /**
         * The setter swaps the instance without closing the old one; openProject and
         * createDefaultProject close it themselves before assigning.
         */
        var current: ProjectDb?
            get() = instance
            set(value) {
                instance = value
            }

        /**
         * After a fallback in open(), this is the default project's name, not the name that was
         * asked for.
         */
        val currentProjectName: String
            get() = currentName

        var projectOpenedListener: (projectName: String) -> Unit
            get() = onProjectOpened
            set(value) {
                onProjectOpened = value
            }

        /**
         * The open project is replaced before its file is deleted, so current stops pointing at
         * the removed file whenever another project exists.
         */
        fun deleteProject(name: String) {
            // switch to another project before deleting the open one
            if (current?.projectName == name) {
                // Picks the first other name in collator order; for example, with projects Alpha
                // and Beta, deleting Alpha opens Beta.
                val other = listProjects().find { it != name }
                if (other != null) {
                    openProject(other)
                }
            }
            // Only the .swm2 file is removed, and the Boolean result of delete is ignored.
            File(getProjectsFolder(), "$name.swm2").delete()
        }

        fun listProjects(): ArrayList<String> {
            // The check ignores case and only looks at the end of the name, so both a.swm2 and
            // b.SWM2 are listed.
            val files = getProjectsFolder().listFiles { _, name ->
                name.lowercase(Locale.getDefault()).endsWith("swm2")
            }
            // If the folder can't be listed, listFiles returns null and the map call below throws;
            // the catch then returns an empty list.
            try {
                // Collator gives locale-aware alphabetical order instead of raw code-point order,
                // so "apple" sorts before "Banana".
                return ArrayList(files.map { it.nameWithoutExtension }.sortedWith(Collator.getInstance()))
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ArrayList()
            }
        }

        /**
         * The steps run in this order: close the old handle, construct the new one (which may fall
         * back to the default), then notify. The listener always gets the requested name.
         */
        fun openProject(name: String) {
            current?.close()
            current = ProjectDb(name)
            onProjectOpened.invoke(name)
        }

        /**
         * Always returns true, because a failed open throws from the constructor instead of
         * returning.
         */
        fun createDefaultProject(): Boolean {
            current?.close()
            val name = Settings.defaultProjectName()
            current = ProjectDb(name)
            onProjectOpened.invoke(name)
            return true
        }

        /** Run by MapsActivity once it has opened the project NewProjectActivity hands back. */
        var newProjectCallback: (() -> Unit)? = null

        /**
         * The callback is kept in the companion object so MapsActivity can run it after
         * NewProjectActivity returns.
         */
        fun openNewProjectActivity(activity: MapsActivity, finishOnDismiss: Boolean, projectCreated: (() -> Unit)?) {
            newProjectCallback = projectCreated
            activity.startActivity(Intent(activity, NewProjectActivity::class.java))
        }

    }

    /**
     * Passed to SQLiteOpenHelper. A file stored with a lower version gets onUpgrade with that
     * number as oldVer.
     */
    private val version = 114
    /**
     * Assigned only inside open(). Both lateinit fields throw if they are read before an open
     * succeeds.
     */
    lateinit var helper: DbHelper
    lateinit var db: SQLiteDatabase

    var projectName: String = ""
        private set

    init {
        // Starts the retry count at 0 for the first attempt.
        open(name, 0)
    }

    // Falls back to the default project when a project fails to load, giving up after a few attempts
    private fun open(name: String, recIndex: Int) {
        // Marks a load in progress in Settings before any file access.
        Settings.setProjectLoading(true)
        try {
            currentName = name
            projectName = name
            helper = DbHelper(App.AppContext, name, null, version)
            // Getting the writable database runs onCreate or onUpgrade and then onOpen, so schema
            // errors land in the catch below.
            db = helper.writableDatabase
            // Keeps writes in the .swm2 file itself instead of a separate write-ahead log file.
            db.disableWriteAheadLogging()
            // Reached only on success, so the remembered last project is one that actually opened.
            Settings.setLastProjectName(name)
        } catch (ex: Exception) {
            Settings.failedProjects().add(name)
            ex.printStackTrace()
            Toast.makeText(App.AppContext, "Error loading project '$name'", Toast.LENGTH_LONG).show()
            // The first call has recIndex 0 and each fallback adds 1, so a failure at recIndex 6
            // rethrows. That allows seven attempts in total.
            if (recIndex > 5) {
                throw (ex)
            }
            // Every retry uses the default name, so if the default itself fails, the same file is
            // tried again until the limit is reached.
            open(Settings.defaultProjectName(), recIndex + 1)
        }
    }

    /**
     * The isOpen check makes a second close a no-op.
     */
    fun close() {
        if (db.isOpen) {
            db.close()
        }
    }

    fun execSql(sql: String) {
        db.execSQL(sql)
    }

    /**
     * No arguments are bound, and the caller must close the returned cursor.
     */
    fun query(sql: String): Cursor {
        return db.rawQuery(sql, null)
    }

    /**
     * The table and column names are spliced into the SQL text; only the uuid value is bound as a
     * parameter.
     */
    fun queryField(tableName: String, fieldName: String, idValue: String): Cursor {
        val sql = "SELECT $fieldName FROM $tableName WHERE uuid = ?"
        return db.rawQuery(sql, arrayOf(idValue))
    }

    val maxTime: Long
        get() {
            // MAX always returns one row, even when points is empty; in that case the row holds
            // SQL NULL, so the 0L branch only covers a missing row.
            val cursor = db.rawQuery("SELECT MAX(time) FROM points;", null)
            val maxTime = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            cursor.close()
            return maxTime
        }

    val minStartTime: Long
        get() {
            // Works the same way as maxTime, but over start_time.
            val cursor = db.rawQuery("SELECT MIN(start_time) FROM points;", null)
            val minTime = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            cursor.close()
            return minTime
        }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    fun insertRow(tableName: String, cv: ContentValues): Long {
        return db.insert(tableName, null, cv)
    }

    /**
     * The helper gets an absolute path in the projects folder, so the database lives there and not
     * in the app's default databases directory.
     */
    inner class DbHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, File(getProjectsFolder(),"$name.swm2").absolutePath, factory, version) {
        /**
         * Changes a table's schema by renaming the table, creating the new one, copying the shared
         * columns and dropping the old copy. For example, points becomes points_old while the new
         * points is filled.
         */
        fun recreateTable(db: SQLiteDatabase, tableName: String, createSql: String) {
            val oldTableName = "${tableName}_old"
            db.execSQL("ALTER TABLE $tableName RENAME TO $oldTableName;")
            db.execSQL(createSql)
            copyColumns(db, oldTableName, tableName)
            db.execSQL("DROP TABLE $oldTableName")
        }

        // copies only the columns present in both tables
        fun copyColumns(db: SQLiteDatabase, srcTable: String, destTable: String) {
            val srcColumns = getColumnNames(db, srcTable)
            val destColumns = getColumnNames(db, destTable)
            // The filter keeps source order, and the same list is used for the INSERT columns and
            // the SELECT. Positions therefore match. Columns only in the old table are dropped;
            // columns only in the new table get their default or NULL.
            val sharedColumns = srcColumns.filter { it in destColumns }
            val columnList = sharedColumns.joinToString(", ")
            // OR IGNORE silently drops rows that break the new UNIQUE or NOT NULL constraints. For
            // example, a points row whose uuid is NULL is not copied.
            db.execSQL("INSERT OR IGNORE INTO $destTable($columnList) SELECT $columnList FROM $srcTable")
        }

        fun getColumnNames(db: SQLiteDatabase, tableName: String): ArrayList<String> {
            val cursor = db.rawQuery("PRAGMA table_info('$tableName')", null)
            val ret = arrayListOf<String>()
            if (cursor.moveToFirst()) {
                do {
                    ret.add(cursor.getStringValue("name"))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return ret
        }

        /**
         * Runs only for a new file. The CREATE statements here must match the ones used by
         * recreateTable in step 114, so new and upgraded files end up with the same schema.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT);")
            db.execSQL("CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);")
            db.execSQL("CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER)")
            db.execSQL("CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT);")
            db.execSQL("CREATE TABLE attribute_values(item_id TEXT,field_id TEXT,data_type TEXT,value TEXT);")
            db.execSQL("CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT)")
            db.execSQL("CREATE TABLE points(uuid TEXT UNIQUE NOT NULL,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv  NUMBER,ortho_ht  NUMBER,time NUMBER,start_time NUMBER,instrument_ht NUMBER,fix_quality NUMBER,speed NUMBER,snap_id TEXT,additional_data TEXT)")
            db.execSQL("CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT)")
            db.execSQL("CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);")
            db.execSQL("CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT)")
            db.execSQL("CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT);")
            // The NWASH water-quality and sanitary-inspection tables, empty, as in downloaded projects
            db.execSQL("CREATE TABLE WaterQualitySample(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT UNIQUE NOT NULL,point_id TEXT,point_type TEXT,sample_code TEXT,sampling_time INTEGER,testing_time INTEGER DEFAULT 0,latitude REAL,longitude REAL,elevation REAL,lab_test INTEGER,photo1 BLOB,photo2 BLOB,photo3 BLOB,photo4 BLOB,desc_photo1 TEXT,desc_photo2 TEXT,desc_photo3 TEXT,desc_photo4 TEXT,lab_uuid TEXT,is_new INTEGER DEFAULT 1)")
            db.execSQL("CREATE TABLE WaterQualityValues(id INTEGER PRIMARY KEY AUTOINCREMENT,sample_uuid TEXT,parameter_id INTEGER,value TEXT,lab_test INTEGER)")
            db.execSQL("CREATE TABLE WaterQualityTemplate(id INTEGER PRIMARY KEY,category TEXT,parameter_name TEXT,unit TEXT,\"range\" TEXT,data_type TEXT)")
            db.execSQL("CREATE TABLE SanitaryInspection(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT UNIQUE NOT NULL,point_id TEXT,point_type TEXT,latitude REAL,longitude REAL,elevation REAL,time INTEGER,is_new INTEGER DEFAULT 1)")
            db.execSQL("CREATE TABLE SanitaryInspectionValues(id INTEGER PRIMARY KEY AUTOINCREMENT,sample_uuid TEXT,question_id INTEGER,value TEXT)")
            db.execSQL("CREATE TABLE SanitaryInspectionTemplate(id INTEGER PRIMARY KEY,question TEXT,layer TEXT,attribute TEXT,options TEXT)")
            // Only new projects get the __chInterval__ row with value 50; upgraded files don't get
            // it.
            val cv = ContentValues()
            cv.put("attr", "__chInterval__");
            cv.put("value", 50);
            db.insert("project_info", null, cv)
        }

        override fun onOpen(db: SQLiteDatabase) {
            db.disableWriteAheadLogging()
            val cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null)
            Log.i(ContentValues.TAG, "--- cursor count " + cursor.count)
            cursor.close()
            super.onOpen(db);
        }

        /**
         * Each step checks oldVer, so a file runs every later step in ascending order. For
         * example, oldVer 105 runs 106 through 111 and then 114; versions 112 and 113 have no
         * step. All steps share one transaction.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVersion: Int) {
            db.beginTransaction();
            if (oldVer < 98) {
                db.execSQL("ALTER TABLE points ADD COLUMN uuid TEXT;")
                // Existing points get a uuid, or the NOT NULL copy at step 114 would drop them.
                db.execSQL("UPDATE points SET uuid = lower(hex(randomblob(16)));")
                db.execSQL("ALTER TABLE points ADD COLUMN snap_id TEXT;")
            }
            if (oldVer < 99) {
                // Files below 99 lose all their photo rows here, because the table is dropped
                // rather than altered.
                db.execSQL("DROP TABLE photos;");
                db.execSQL("CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT)")
            }
            if (oldVer < 100) {
                db.execSQL("ALTER TABLE points ADD COLUMN instrument_ht NUMBER;");
                db.execSQL("ALTER TABLE points ADD COLUMN fix_quality NUMBER;");
            }
            if (oldVer < 101) {
                // Renames the older shp_style table to the name that later steps and onCreate use.
                db.execSQL("ALTER TABLE shp_style RENAME TO layer_style;");
            }
            if (oldVer < 102) {
                db.execSQL("ALTER TABLE external_layers ADD COLUMN swap_xy NUMBER");
            }
            if (oldVer < 103) {
                db.execSQL("ALTER TABLE external_layers ADD COLUMN gpkg_layers TEXT");
            }
            if (oldVer < 104) { // rebuild external_layers, folding the tile origin flags into full_path
                // The table is copied row by row so full_path can be rewritten for XYZ layers as
                // it goes.
                db.execSQL("ALTER TABLE external_layers RENAME TO external_layers_bkup");
                db.execSQL("CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);")
                val cur = db.rawQuery("SELECT * FROM external_layers_bkup", null);
                if (cur.moveToFirst()) {
                    do {
                        val cv = ContentValues()
                        cv.put("uuid", cur.getStringValue("uuid"))
                        cv.put("name", cur.getStringValue("name"))
                        cv.put("z_index", cur.getIntValue("z_index"))
                        cv.put("active", cur.getBooleanValue("active"))
                        cv.put("wms_layer_name", cur.getStringValue("wms_layer_name"))
                        cv.put("gpkg_layers", cur.getStringValue("gpkg_layers"))
                        cv.put("cache", cur.getBooleanValue("cache"))
                        val srctype = cur.getStringValue("source_type")
                        cv.put("source_type", srctype)
                        val fullpath = cur.getStringValue("full_path")
                        val swOrigin = cur.getBooleanValue("sw_origin")
                        val swapXy = cur.getBooleanValue("swap_xy")
                        // For example, an XYZ layer with full_path "base", sw_origin true and
                        // swap_xy false becomes "base/{z}/{x}/{-y}.png".
                        if (srctype == LayerSourceType.XYZ.value()) { // compose based on what is in db already
                            val tilePattern = if (swOrigin) {
                                if (swapXy) {
                                    "/{z}/{-y}/{x}.png"
                                } else {
                                    "/{z}/{x}/{-y}.png"
                                }
                            } else {
                                if (swapXy) {
                                    "/{z}/{y}/{x}.png"
                                } else {
                                    "/{z}/{x}/{y}.png"
                                }
                            }
                            cv.put("full_path", "${fullpath}$tilePattern")
                        } else {
                            // Other source types keep their path unchanged. The sw_origin and
                            // swap_xy flags are not carried into the new table.
                            cv.put("full_path", fullpath)
                        }
                        db.insert("external_layers", null, cv)
                    } while (cur.moveToNext())
                }
                cur.close()
                db.execSQL("DROP TABLE external_layers_bkup")
            }
            if (oldVer < 105) { // speed added to points
                db.execSQL("ALTER TABLE points ADD COLUMN speed NUMBER;");
            }
            if (oldVer < 106) { // layer_id "id||table" split into layer_id and table_name
                db.execSQL("ALTER TABLE layer_style RENAME TO layer_style_bkup");
                db.execSQL("CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT)")
                val cur = db.rawQuery("SELECT * FROM layer_style_bkup", null);
                if (cur.moveToFirst()) {
                    do {
                        // Kotlin's split with a String splits on the literal text. For example,
                        // "abc||roads" gives layer_id abc and table_name roads, while "abc" gives
                        // table_name "".
                        val parts = cur.getStringValue("layer_id").split("||")
                        val tName = if (parts.size>1) { parts[1]} else {""}
                        val layerId = parts[0]
                        val cv = ContentValues()
                        cv.put("layer_id", layerId)
                        cv.put("table_name", tName)
                        cv.put("field", cur.getStringValue("field"))
                        cv.put("value", cur.getStringValue("value"))
                        cv.put("point_shape", cur.getStringValue("point_shape"))
                        cv.put("color", cur.getIntValue("color"))
                        cv.put("fill_color", cur.getIntValue("fill_color"))
                        cv.put("line_width", cur.getIntValue("line_width"))
                        cv.put("label_field", cur.getStringValue("label_field"))
                        db.insert("layer_style", null, cv)
                    }while (cur.moveToNext())
                }
                cur.close()
                db.execSQL("DROP TABLE layer_style_bkup");
            }
            if (oldVer < 107) {
                db.execSQL("ALTER TABLE feature_layers ADD COLUMN png_symbol BLOB;")
                db.execSQL("ALTER TABLE feature_layers ADD COLUMN group_name TEXT;")
                db.execSQL("ALTER TABLE project_attributes ADD COLUMN required_field INTEGER;")
            }
            if (oldVer < 108) { // additional_data added to points
                db.execSQL("ALTER TABLE points ADD COLUMN additional_data TEXT;")
            }
            if (oldVer < 109) { // data_type, field_choices added to project_attributes
                db.execSQL("ALTER TABLE project_attributes ADD COLUMN data_type TEXT;")
                db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_choices TEXT;")
            }
            if (oldVer < 110) { // field_length added to project_attributes
                // SQLite's INTEGER affinity stores the quoted default '0' as the number 0 in
                // existing rows.
                db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_length INTEGER DEFAULT '0';")
            }
            if (oldVer < 111) { // ortho_ht added to points
                db.execSQL("ALTER TABLE points ADD COLUMN ortho_ht NUMBER DEFAULT '0';")
            }
            if (oldVer < 114) { // z_index added to feature_layers
                // Existing layers get 10000 here. The recreateTable call below then copies those
                // values, because the column now exists in both tables.
                db.execSQL("ALTER TABLE feature_layers ADD COLUMN z_index INTEGER DEFAULT '10000';")
                // recreate tables so that their schemas match onCreate
                recreateTable(db, "project_attributes", "CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);")
                recreateTable(db, "project_info", "CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT);")
                // The new CREATE statements have no DEFAULT clauses, so after this step, new rows
                // get NULL for field_length, ortho_ht and z_index unless a value is given.
                recreateTable(db, "external_layers", "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);")
                recreateTable(db, "feature_layers", "CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER)")
                recreateTable(db, "attribute_fields", "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT);")
                recreateTable(db, "features", "CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT)")
                recreateTable(db, "points", "CREATE TABLE points(uuid TEXT UNIQUE NOT NULL,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv  NUMBER,ortho_ht  NUMBER,time NUMBER,start_time NUMBER,instrument_ht NUMBER,fix_quality NUMBER,speed NUMBER,snap_id TEXT,additional_data TEXT)")
                recreateTable(db, "photos", "CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT)")
                recreateTable(db, "tracks", "CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT);")
                val indexSql = "CREATE INDEX IF NOT EXISTS points_fid_index on points(fid);" +
                        "CREATE INDEX IF NOT EXISTS points_uuid_index on points(uuid);" +
                        "CREATE INDEX IF NOT EXISTS field_layerid_index on attribute_fields(layer_id);" +
                        "CREATE INDEX IF NOT EXISTS attrvalue_fid_index on attribute_values(item_id);" +
                        "CREATE INDEX IF NOT EXISTS feature_id_index on features(uuid);" +
                        "CREATE INDEX IF NOT EXISTS feature_layerid_index on features(layer_id);"
                db.execSQL(indexSql);
            }
            // The migration is committed only after every step for this oldVer has run.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    /**
     * The project counts as locked only when the 'locked' row's value is exactly "true"; if the
     * row is missing, it is unlocked.
     */
    fun isLocked(): Boolean {
        val cur = db.rawQuery("SELECT * FROM project_info WHERE attr='locked'", null)
        val locked = if (cur.moveToFirst()) {
            cur.getStringValue("value")=="true"
        } else {false}
        cur.close()
        return locked
    }

    fun getAttributes(): ArrayList<DocumentField> {
        val retList = ArrayList<DocumentField>()
        val cur = query("SELECT * FROM project_attributes;")
        if (cur.moveToFirst()) {
            do {
                val attr = cur.getStringValue("attr")
                val value = cur.getStringValue("value")
                val dataType = cur.getStringValue("data_type")
                val choices = cur.getStringValue("field_choices")
                // Only the stored value 1 counts as required; 0 is passed as the fallback for the
                // number reads.
                val required = cur.getIntValue("required_field", 0) == 1;
                val fieldLength = cur.getIntValue("field_length", 0);
                // A blank data_type, or a name FieldType doesn't recognise, falls back to TEXT.
                val dType = if (dataType.isBlank()) {FieldType.TEXT.typeName()} else {dataType}
                val fType = FieldType.fromName(dType) ?: FieldType.TEXT
                retList.add(DocumentField(attr, value, fType, choices, required, fieldLength));
            }while (cur.moveToNext())
        }
        cur.close();
        return retList
    }

    /**
     * Returns every row in table order, including internal keys such as __chInterval__ and locked.
     */
    fun getInfo(): ArrayList<Pair<String, String>> {
        val retList = ArrayList<Pair<String, String>>();
        val cur = query("SELECT * FROM project_info;");
        if (cur.moveToFirst()) {
            do {
                val attr = cur.getStringValue("attr");
                val value = cur.getStringValue("value");
                retList.add(Pair(attr, value));
            }while (cur.moveToNext())
        }
        cur.close();
        return retList;
    }

    /**
     * Returns an empty string when there is no template_author row.
     */
    val templateAuthor: String get() {
        var retValue = ""
        val cur = db.rawQuery("SELECT * FROM project_info WHERE attr='template_author'", null)
        if (cur.moveToFirst()) {
            retValue = cur.getStringValue("value")
        }
        cur.close()
        return retValue
    }

    /**
     * Returns an empty string when there is no template_name row.
     */
    val templateName: String get() {
        var retValue = ""
        val cur = db.rawQuery("SELECT * FROM project_info WHERE attr='template_name'", null)
        if (cur.moveToFirst()) {
            retValue = cur.getStringValue("value")
        }
        cur.close()
        return retValue
    }

    /**
     * Replaces the whole table inside one transaction. If two fields share an attr, the UNIQUE
     * constraint makes the later insert fail and return -1, so the first one is kept.
     */
    fun saveAttributes(attrs: ArrayList<DocumentField>) {
        db.beginTransaction();
        db.execSQL("DELETE FROM project_attributes;")
        for (attr in attrs) {
            val cv = attr.toContentValues()
            db.insert("project_attributes", null, cv)
        }
        db.setTransactionSuccessful()
        db.endTransaction();
    }

    /**
     * Rows not in attrs are lost, so keys such as __chInterval__ or locked survive only if the
     * caller includes them. A duplicate attr keeps its first value, because the table's UNIQUE
     * constraint rejects the second insert.
     */
    fun saveInfo(attrs: ArrayList<Pair<String, String>>) {
        db.beginTransaction();
        db.execSQL("DELETE FROM project_info;")
        for (attr in attrs) {
            val cv = ContentValues();
            cv.put("attr", attr.first);
            cv.put("value", attr.second);
            db.insert("project_info", null, cv)
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
