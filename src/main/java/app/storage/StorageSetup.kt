/*
 * Prepares storage when the app starts and offers small file helpers. setup sets system properties
 * that point Apache POI at the Aalto StAX factories, then creates the app folder tree, initialises
 * GnssSession and makes map folders on removable media. After that it may start a migration of an
 * older Projects folder before calling the caller's callback. If a folder cannot be created, setup
 * returns false and the callback is never called. The remaining functions copy, read and write
 * files and list removable storage paths.
 */
package app.storage

import android.app.Activity
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import antenna.GnssSession
import np.com.softwel.nwash_wq.App
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference

object StorageSetup {
    /**
     * A return of true only means the folders exist. On Lollipop and later, onComplete may still
     * be waiting for the migration task.
     */
    fun setup(ac: Activity, onComplete: () -> Unit): Boolean {
        // Setup POI library
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")

        val dirs = arrayOf(
            getAppFolder(),
            getProjectsFolder(),
            getMapsFolder(),
            getMbtilesFolder(),
            getKmlFolder(),
            getShapefilesFolder(),
            getGeojsonFolder(),
            getGeopackageFolder(),
            getPhotosFolder(),
            getExportFolder(),
            getActiveTemplatesFolder(),
            getTempFolder(),
            getRawDataFolder(),
            getGeoidsFolder(),
            getImportFolder()
        )

        // mkdir creates only the last level, so the array lists each parent before its children.
        // The templates folder may sit in internal storage, whose parent already exists.
        for (dir in dirs) {
            if (dir.exists())
                continue

            // The first failure stops setup at once; later folders are not created and GnssSession
            // is not initialised.
            if (!dir.mkdir()) {
                Log.e("CreateFolder", "Unable to create Folder " + dir.absolutePath)
                return false
            }
            else {
                Log.e("CreateFolder", "Created Folder " + dir.absolutePath)
            }
        }
        GnssSession.initialize()

        createMediaSubfolders()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Process an existing Projects folder first, then finish setup when that completes
            scanProjects(ac) {
                // Runs only when the scan or migration is done, so the caller's callback comes
                // last.
                finishSetup(ac, onComplete)
            }
        } else {
            onComplete()
        }
        return true
    }

    private fun finishSetup(ac: Activity, onComplete: () -> Unit) {
        // Passes straight through to the caller's callback.
        onComplete()
    }

    private fun scanProjects(ac: Activity, onComplete: () -> Unit) {
        val extPath = App.AppContext.getExternalFilesDir(null)!!.absolutePath + "/"
        val extDir = File(extPath)
        // Only run the task when a Projects folder exists in the external files dir, and that dir
        // is not the app folder itself (getAppFolder falls back to it when no media dir is fixed)
        val oldDbPath = File(extDir, "Projects")
        // Comparing canonical files treats two spellings of the same directory as equal, so the
        // migration does not run on the app folder itself.
        if (oldDbPath.exists() && extDir.canonicalFile != getAppFolder().canonicalFile) {
            // The task holds the activity only through a WeakReference, so the task does not keep
            // it alive.
            val task = MigrateDataTask(extDir, WeakReference(ac), true)
            // The callback is set before execute, so it is in place before the task starts.
            task.onComplete = onComplete
            task.execute()
        }
        else {
            onComplete()
        }
    }

    /**
     * Returns null when the content resolver gives no stream. The copy takes the document's name,
     * and the !! throws if it has none. Any file with that name in destination is overwritten.
     */
    fun copyDocument(df: DocumentFile, destination: File): File? {
        val input = App.AppContext.contentResolver.openInputStream(df.uri) ?: return null

        val file = File(destination, df.name!!)
        val output = FileOutputStream(file)
        val data = ByteArray(1024)
        var read: Int

        while (true) {
            read = input.read(data)

            // Copies in chunks of up to 1024 bytes; a read result of -1 at end of stream ends the
            // loop.
            if (read > 0)
                output.write(data, 0, read)
            else
                break
        }
        output.flush()
        input.close()
        output.close()

        return file
    }

    /**
     * Lists removable storage roots, the opposite filter to the one getAppFolder uses.
     */
    fun getExternalStoragePaths(): List<String> {
        val externalPaths = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            externalPaths.addAll(
                App.AppContext.externalMediaDirs
                    .filter {
                        try {
                            Environment.isExternalStorageRemovable(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            false
                        }
                    }
                    .map { it.absolutePath })
        }
        else {
            // Before Lollipop, the paths come from environment variables; EXTERNAL_SDCARD_STORAGE
            // is used when SECONDARY_STORAGE is unset or empty.
            var extDir = System.getenv("SECONDARY_STORAGE")
            if (extDir == null || extDir.isEmpty())
                extDir = System.getenv("EXTERNAL_SDCARD_STORAGE")
            if (extDir != null) {
                // Splits a colon-separated list and drops trailing empty entries. For example,
                // "/mnt/sdcard2:/mnt/usb:" gives two paths.
                val paths = extDir.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                externalPaths.addAll(paths)
            }
        }
        return externalPaths
    }

    fun readFileText(f: String): String? {
        try {
            val file = File(f)
            val input = FileInputStream(file)
            // The buffer is the file's whole length, filled by one read call and decoded as UTF-8.
            val data = ByteArray(file.length().toInt())
            input.read(data)
            input.close()
            return String(data)
        } catch (e: FileNotFoundException) {
            // Returns null only for a missing file; other IO errors propagate to the caller.
            return null
        }
    }

    fun readLines(file: File): ArrayList<String> {
        val lines = ArrayList<String>()
        try {
            val fs = FileInputStream(file)
            val reader = InputStreamReader(fs)
            val br = BufferedReader(reader)
            // Line terminators are stripped from each entry. A missing file is an IOException
            // here, so it gives an empty list.
            var text: String? = br.readLine()
            while (text != null) {
                lines.add(text)
                text = br.readLine()
            }
            br.close()
        } catch (e: IOException) {
            // Return the lines read so far
        }

        return lines
    }

    fun writeText(file: File, text: String) {
        // Replaces any existing content and encodes with the platform's default charset.
        // Exceptions propagate, and the writer is not closed when one is thrown.
        val fs = FileOutputStream(file)
        val stream = OutputStreamWriter(fs)
        val bw = BufferedWriter(stream)
        bw.write(text)
        bw.close()
    }

    fun createMediaSubfolders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only removable media dirs get these folders, mirroring the Maps layout under the app
            // folder.
            val paths = App.AppContext.externalMediaDirs
            val ext = paths.filter { try { Environment.isExternalStorageRemovable(it) } catch (_: Exception) { false } }
            for (dir in ext) {
                // mkdirs is used because the media dir itself may not exist yet. The nested mkdir
                // calls go parent first, and their failures are ignored.
                dir.mkdirs()
                val nwashFolder = File(dir, "NwashWaterQuality")
                val mapsFolder = File(nwashFolder, "Maps")
                nwashFolder.mkdir()
                mapsFolder.mkdir()
                File(mapsFolder, "mbtiles").mkdir()
                File(mapsFolder, "kml").mkdir()
                File(mapsFolder, "shapefiles").mkdir()
                File(mapsFolder, "geojson").mkdir()
                File(mapsFolder, "geopackage").mkdir()
            }
        }
    }
}
