/*
 * Merges another project into the open one as an AsyncTask. onPreExecute shows a progress dialog
 * that can't be dismissed. doInBackground calls importInto and turns any exception into a message.
 * onPostExecute reports the outcome and invokes ProjectDb.projectOpenedListener with the open
 * project's name. importInto attaches the source file as schema src and copies with SQL inside one
 * transaction.
 */
package app.project

import android.app.ProgressDialog
import android.os.AsyncTask
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.storage.getProjectsFolder
import java.io.File

/**
 * Copies the layers, fields, features, points, attribute values, photos and tracks of another
 * project (<projectName>.swm2) into the open project. Rows the open project already holds (same
 * uuid, or a layer or track of the same name) are kept as they are.
 */
class ImportProjectTask(
    private val activity: FragmentActivity,
    private val projectName: String,
) : AsyncTask<Unit, Unit, String?>() {

    private var progressDialog: ProgressDialog? = null

    override fun onPreExecute() {
        progressDialog = ProgressDialog(activity).apply {
            setTitle("Importing")
            setMessage("Please Wait...")
            setCancelable(false)
            show()
        }
    }

    override fun doInBackground(vararg params: Unit?): String? {
        return try {
            // Needs an open project; null means success, otherwise it holds the message shown in
            // the toast.
            importInto(ProjectDb.current!!, File(getProjectsFolder(), "$projectName.swm2"))
            null
        } catch (ex: Exception) {
            ex.printStackTrace()
            ex.message ?: ex.toString()
        }
    }

    override fun onPostExecute(result: String?) {
        progressDialog?.dismiss()
        val text = if (result == null) "Imported '$projectName'" else "Import failed: $result"
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        // Runs after both success and failure.
        ProjectDb.projectOpenedListener.invoke(ProjectDb.currentProjectName)
    }

    companion object {
        /**
         * Tables are copied in this order; attribute_values is handled on its own below.
         */
        private val tables = listOf("feature_layers", "attribute_fields", "features", "points", "photos", "tracks")

        fun importInto(target: ProjectDb, source: File) {
            val db = target.db
            // The path is bound as a parameter. The outer finally detaches src even when the copy
            // fails.
            db.execSQL("ATTACH DATABASE ? AS src", arrayOf(source.absolutePath))
            try {
                db.beginTransaction()
                try {
                    for (t in tables) {
                        // Only columns present in both schemas are copied, so a source with older
                        // or extra columns still imports. A table absent from src yields no
                        // columns and is skipped.
                        val cols = columns(target, "main", t).filter { it in columns(target, "src", t) }
                        if (cols.isEmpty()) continue
                        val list = cols.joinToString(",")
                        // OR IGNORE drops source rows that clash with a key or unique constraint
                        // in main.
                        db.execSQL("INSERT OR IGNORE INTO main.$t($list) SELECT $list FROM src.$t")
                    }
                    // A value is added only when main holds none for that item and field; an
                    // existing value for item A and field F keeps its text.
                    db.execSQL("INSERT INTO main.attribute_values(item_id,field_id,data_type,value) " +
                            "SELECT s.item_id,s.field_id,s.data_type,s.value FROM src.attribute_values s " +
                            "WHERE NOT EXISTS (SELECT 1 FROM main.attribute_values m WHERE m.item_id=s.item_id AND m.field_id=s.field_id)")
                    db.setTransactionSuccessful()
                } finally {
                    // Without setTransactionSuccessful every insert is rolled back, so a failed
                    // import leaves main as it was.
                    db.endTransaction()
                }
            } finally {
                db.execSQL("DETACH DATABASE src")
            }
        }

        private fun columns(target: ProjectDb, schema: String, table: String): List<String> {
            val out = ArrayList<String>()
            val cursor = target.db.rawQuery("PRAGMA $schema.table_info('$table')", null)
            while (cursor.moveToNext()) {
                out.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
            }
            cursor.close()
            return out
        }
    }
}
