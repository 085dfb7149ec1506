/*
 * Tests moving whole projects between files. ProjectLoadTask imports a queued .swmz zip holding a
 * project and a photo, opens the project and removes the zip from the queue.
 * ImportProjectTask.importInto merges another project's file into the open project.
 * projectWithFeature builds each source project through the normal model API and closes it,
 * leaving only its .swm2 file behind.
 */
package app.project

import android.app.Activity
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.storage.getImportFolder
import app.storage.getPhotosFolder
import app.storage.getProjectsFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ProjectFilesTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    /** A project file holding one layer with one feature, closed again. */
    private fun projectWithFeature(name: String, layerName: String): File {
        ProjectDb.openProject(name)
        val layer = Layer.create(layerName, GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(layer)
        Feature(layerId = layer.uuid, name = "$layerName 1").save()
        ProjectDb.current!!.close()
        ProjectDb.current = null
        return File(getProjectsFolder(), "$name.swm2")
    }

    @Test
    fun queuedArchiveIsImportedOpenedAndRemovedFromTheQueue() {
        val src = projectWithFeature("Field", "Wells")
        getImportFolder().mkdirs()
        val archive = File(getImportFolder(), "Field.swmz")
        // The zip holds the project database at its root and a photo under Photos/, which ends up
        // in the photos folder.
        ZipOutputStream(archive.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("Field.swm2"))
            src.inputStream().use { it.copyTo(zip) }
            zip.putNextEntry(ZipEntry("Photos/p1.jpg"))
            zip.write(byteArrayOf(1, 2, 3))
        }
        var loaded = ""
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Installed before execute, so the background part runs as soon as it is submitted and the
        // idle below delivers the callback.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The callback receives the name of the project that was opened.
        ProjectLoadTask(activity) { loaded = it }.execute()
        ShadowLooper.idleMainLooper()

        // "Field" exists, so the archive's project gets the next free name
        assertEquals("Field (2)", loaded)
        assertEquals("Wells", Layer.getAll().single().name)
        assertTrue(File(getPhotosFolder(), "p1.jpg").exists())
        // Once loaded, the archive is gone from the queue.
        assertTrue(ProjectIndex.queuedFiles().isEmpty())
    }

    @Test
    fun anotherProjectIsMergedIntoTheOpenOneOnce() {
        val other = projectWithFeature("Other", "Taps")
        // Main is created with its own layer Wells; both files are closed before Main is reopened.
        projectWithFeature("Main", "Wells")
        ProjectDb.openProject("Main")
        ImportProjectTask.importInto(ProjectDb.current!!, other)
        // Importing the same file a second time adds nothing, so the result is two layers and two
        // features.
        ImportProjectTask.importInto(ProjectDb.current!!, other)
        assertEquals(listOf("Taps", "Wells"), Layer.getAll().map { it.name }.sorted())
        assertEquals(2, Feature.all().size)
        // No transaction is left open after the imports.
        assertFalse(ProjectDb.current!!.db.inTransaction())
    }
}
