/*
 * Collects the media file names the project refers to, from photos.photo_path and from the values
 * of PHOTO, VIDEO and AUDIO fields. It then zips the project database and those files into the
 * export folder, replacing any earlier archive of that name.
 */
package app.project

import app.model.MediaType
import app.storage.getExportFolder
import app.storage.getPhotosFolder
import app.storage.getProjectsFolder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the open project as Export/<projectName>.swmz: a zip holding <projectName>.swm2 and,
 * under Photos/, the files of its photos and of its photo, video and audio attributes.
 */
object ProjectArchiver {

    @Throws(IOException::class)
    fun writeArchive(): File {
        val project = ProjectDb.current!!
        val name = project.projectName
        // A LinkedHashSet keeps first-seen order and drops repeats, since a zip can't hold two
        // entries of the same name.
        val media = LinkedHashSet<String>()
        project.db.rawQuery("SELECT photo_path FROM photos", null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { media.add(it) }
        }
        val types = arrayOf(MediaType.PHOTO.typeName(), MediaType.VIDEO.typeName(), MediaType.AUDIO.typeName())
        project.db.rawQuery("SELECT v.value FROM attribute_values v JOIN attribute_fields f ON f.uuid = v.field_id " +
                "WHERE f.data_type IN (?, ?, ?)", types).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { media.add(it) }
        }
        val folder = getExportFolder()
        folder.mkdirs()
        val archive = File(folder, "$name.swmz")
        ZipOutputStream(FileOutputStream(archive)).use { zip ->
            add(zip, File(getProjectsFolder(), "$name.swm2"), "$name.swm2")
            for (fileName in media) {
                val file = File(getPhotosFolder(), fileName)
                // Empty names and names with no file in the photos folder are skipped, so a lost
                // photo doesn't stop the export.
                if (fileName.isNotEmpty() && file.isFile) add(zip, file, "Photos/$fileName")
            }
        }
        return archive
    }

    private fun add(zip: ZipOutputStream, file: File, entryName: String) {
        zip.putNextEntry(ZipEntry(entryName))
        FileInputStream(file).use { it.copyTo(zip) }
        zip.closeEntry()
    }
}
