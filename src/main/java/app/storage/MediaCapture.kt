package app.storage

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageButton
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentManager

import antenna.NmeaParser

import app.geo.LatLng
import app.model.AttachmentSaver
import app.model.Feature
import app.model.GeometryType
import app.model.MediaType
import app.photo.Photo
import app.project.FileCopier
import app.project.ProjectDb
import app.ui.AttributeListFragment
import app.ui.PointInfoFragment
import app.ui.RecordSidebarFragment
import dialogs.AddPhotoDialog
import dialogs.AudioRecorderDialog

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat

import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

/**
 * Owns the capture flows (photo, video, audio), the photo-processing
 * pipeline that runs after a photo intent returns (bitmap downscale +
 * EXIF rotation + GPS tagging), the optional gallery copy, and the
 * bookkeeping that connects each capture with the right attribute row
 * + thumbnail refresh + the AttributeListFragment / PointInfoFragment hand-off.
 *
 * State:
 *   - layerId / featureId / attributeId — set by takePhoto / recordVideo
 *     so the post-result handler can persist the attachment.
 *   - previousFileName — old attached filename the new capture
 *     replaces (deleted after the swap settles).
 *   - lastFileName / lastFileUri — the most recent capture's
 *     file name + "file:" path.
 *   - imageButton / fragment — captured so the post-result step can
 *     update the thumbnail in place + trigger AttributeListFragment.saveValues.
 *   - location — set by takePhotoWithLocation (cleared by
 *     takePhotoWithoutLocation), used by showPhotoSavedDialog to seed AddPhotoDialog.
 */
class MediaCapture(val activity: MapsActivity) {

    var layerId: String = ""
    var featureId: String = ""
    var attributeId: String = ""
    /**
     * An empty string means no earlier file is to be deleted after the next capture.
     */
    var previousFileName: String = ""
    var lastFileName: String = ""
    private var lastFileUri: String = ""
    private var imageButton: ImageButton? = null
    private var fragment: AttributeListFragment? = null
    private var location: LatLng? = null

    /**
     * Resize, rotate (EXIF) and GPS-tag the freshly-captured photo.
     * Returns false on any error.
     */
    private fun processPhoto(): Boolean {
        val photo = File(getPhotosFolder(), lastFileName)
        try {
            var resized: Bitmap
            if (Config.isReduceResolution) {
                //resize the image
                val source = BitmapFactory.decodeFile(photo.absolutePath)
                val targetWidth = 1200
                // Keeps the aspect ratio at a fixed width of 1200. For example, 4000x3000 gives
                // 3000 / 4000 * 1200 = 900, so the result is 1200x900.
                val targetHeight = (source.height.toFloat() / source.width * targetWidth).toInt()
                resized = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false)
            } else {
                resized = BitmapFactory.decodeFile(photo.absolutePath)
            }

            //rotate the photo according to its EXIF orientation
            val ei: ExifInterface
            try {
                ei = ExifInterface(photo)
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Only 90 and 180 degree orientations are turned into pixels. Every other value leaves
            // the bitmap as decoded.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> resized = rotateBitmap(resized, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> resized = rotateBitmap(resized, 180f)
                else -> {
                }
            }

            //replace with resized and rotated image
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(photo)
                // The original file is overwritten with the processed image at JPEG quality 80.
                resized.compress(Bitmap.CompressFormat.JPEG, 80, fos)

                //add gps info to the photo
                writeGpsTags(photo.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private fun copyToMediaStore(photo: File) : Uri? {
        //copy the file to a new file in MediaStore
        val name = photo.getName()
        val isVideo = name.endsWith(".mp4")
        // RELATIVE_PATH places the copy under DCIM/NWASH_WQ. That column exists only from API 29,
        // hence the RequiresApi annotation.
        val directory =  Environment.DIRECTORY_DCIM + "/NWASH_WQ"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
        }
        val resolver = App.AppContext.contentResolver

        var uri: Uri? = null
        var stream: OutputStream? = null
        try {
            // The MediaStore row is created first and the file is streamed into it second. On an
            // IOException the half-made row is deleted, then the exception is rethrown to the
            // caller.
            uri = resolver.insert(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: throw IOException("Failed to create new MediaStore record.")
            stream = resolver.openOutputStream(uri) ?: throw IOException("Failed to get output stream.")
            FileInputStream(photo).use { it.copyTo(stream!!) }
        } catch (ioe: IOException) {
            // Don't leave an orphan entry in the MediaStore
            uri?.let { orphanUri ->
                resolver.delete(orphanUri, null, null)
            }
            throw ioe
        } finally {
            if (stream != null) {
                stream!!.close()
            }
        }
        return uri

    }

    private fun createVideoFile(): File {
        // Create a video file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(System.currentTimeMillis())
        // Names follow <project>_<yyyyMMdd_HHmmssSSS>.mp4. If that file exists, _1, _2, ... is
        // appended until a free name is found.
        var imageFileName = ProjectDb.current!!.projectName + "_" + timeStamp + ".mp4"
        var image = File(getPhotosFolder(), imageFileName)
        var copyNum = 0
        while (image.exists()) {
            copyNum++
            imageFileName = ProjectDb.current!!.projectName + "_" + timeStamp + "_" + copyNum + ".mp4"
            image = File(getPhotosFolder(), imageFileName)
        }

        lastFileUri = "file:" + image.absolutePath
        return image
    }

    /**
     * Copy the given file to the device gallery
     */
    fun addToGallery(photo: File) {
        // API 29 is Q, matching the RequiresApi guard on copyToMediaStore. Exceptions from that
        // call are not caught here.
        if (Build.VERSION.SDK_INT >= 29) {
            copyToMediaStore(photo)
        } else {
            val filename = photo.getName()
            FileCopier.copy(photo, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filename))
        }
    }

    /**
     * The button's tag holds the currently attached file name. The listener swaps it for the new
     * recording.
     */
    class FileNameListener(private val button: ImageButton, private val fragment: AttributeListFragment)
        : AudioRecorderDialog.RecordingListener {
        override fun onRecordingSaved(filename: String) {
            //remember the previously attached file
            val prevFilename = button.getTag().toString()

            //show that an audio file has been attached
            button.setImageResource(R.drawable.ic_play_arrow_black_48dp)

            button.setTag(filename)
            fragment.saveValues(false)
            //only delete the previous file after we have saved the values to the db
            if (prevFilename != "") {
                val f = File(getPhotosFolder(), prevFilename)
                f.delete()
            }
        }
    }

    fun showAudioDialog(frag: AttributeListFragment, btn: ImageButton) {
        // Stored first, so that onAudioPermissionGranted can show the dialog once the permission
        // asked for below is granted.
        this.fragment = frag
        this.imageButton = btn
        if (requestAudioPermission(activity) == true) {
            val dialog = AudioRecorderDialog()
            dialog.setListener(FileNameListener(btn, frag))
            dialog.show(activity.getSupportFragmentManager(), "")
        } else {
            Toast.makeText(activity, "App does not have permission to record audio.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by the main activity when the audio permission asked for by showAudioDialog (request
     * 5001) is granted.
     */
    fun onAudioPermissionGranted() {
        showAudioDialog(fragment ?: return, imageButton ?: return)
    }

    /**
     * Called by the onActivityResult() method of the main activity after the user has taken a photo
     */
    fun onPhotoCaptured() {
        // The result of processPhoto is ignored. The attachment is recorded even if resizing or
        // tagging failed.
        processPhoto()
        val feature = Feature.findById(featureId)
        // With no matching feature, the captured file is kept on disk but no attachment row is
        // written.
        if(feature == null) return

        //save a record of the attached photo
        val attachment = AttachmentSaver(featureId, attributeId, MediaType.PHOTO.typeName(), lastFileName)
        attachment.save()

        //update the map
        val mapController = AppUtils.getMapLayer()!!
        mapController.featureStore.addFeature(feature)

        //if enabled, then copy the photo to the DCIM folder
        if (Config.isSaveToGallery) {
            var photo = File(getPhotosFolder(), lastFileName)
            addToGallery(photo)
        }

        //delete any previously recorded photo
        if (previousFileName != "") {
            // The old file is removed only after the new attachment row is saved. That way the
            // attribute never points at a missing file.
            File(getPhotosFolder(), previousFileName).delete()
        }
        if (imageButton != null) {
            //update the icon of the photo attribute in the attribute value list
            try {
                val path = File(getPhotosFolder(), lastFileName).absolutePath
                val bitmap = AttributeListFragment.decodeThumbnail(path)
                imageButton?.setImageBitmap(bitmap)
            } catch (e: java.lang.Exception) {
                // If decoding the thumbnail throws, the button falls back to loading the full
                // image by URI.
                imageButton?.setImageURI(Uri.fromFile(File(getPhotosFolder(), lastFileName)))
            }

            //set the photo button tag (new image attached)
            imageButton?.setTag(lastFileName)
            imageButton?.setLayoutParams(AttributeListFragment.fullWidthParams)

            //save the values of all the attributes in the table; within the record sidebar
            //this is skipped for point features
            val frag = this.activity.currentFragment?.get()
            // In the record sidebar, saveValues is skipped for point features. Everywhere else it
            // always runs.
            if (frag is RecordSidebarFragment) {
                val feature = fragment?.loadFeature()
                if (feature != null && feature.geometryType !== GeometryType.POINT) {
                    fragment?.saveValues(false)
                }
            } else {
                fragment?.saveValues(false)
            }
        } else {
            //prompt to edit attributes
            this.activity.showSidebarFragment(PointInfoFragment.newInstance("FEATURE||" + layerId + "||" + featureId))
        }
    }

    fun takePhoto(layerid: String, fid: String, attributeID: String, frag: AttributeListFragment, btn: ImageButton) {
        this.fragment = frag
        this.imageButton = btn
        this.layerId = layerid
        this.featureId = fid
        this.attributeId = attributeID
        // The button tag must be non-null, or toString throws. An empty tag means no earlier
        // attachment. A non-empty one is deleted once the new capture is saved.
        this.previousFileName = btn.getTag().toString()
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createPhotoFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // lastFileName is set only once the file exists. The result handlers read this
                // name to locate the capture.
                lastFileName = photoFile.getName()
                val photoURI = FileProvider.getUriForFile(activity,
                        activity.getApplicationContext().getPackageName() + ".provider",
                        photoFile)
                // On these API levels the read/write grant flags cover only the data and ClipData
                // URIs. Putting the output URI in ClipData lets the camera app write to it.
                if (Build.VERSION.SDK_INT <= 21) {
                    takePictureIntent.clipData = ClipData.newRawUri("", photoURI)
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                activity.startActivityForResult(takePictureIntent, activity.requestCodeAttributePhoto)
            }
        }
    }

    fun recordVideo(layerid: String, fid: String, attributeID: String, frag: AttributeListFragment, btn: ImageButton) {
        this.fragment = frag
        this.imageButton = btn
        this.layerId = layerid
        this.featureId = fid
        this.attributeId = attributeID
        this.previousFileName = btn.getTag().toString()
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (videoIntent.resolveActivity(activity.getPackageManager()) != null) {
            var videoFile: File? = null
            try {
                videoFile = createVideoFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            if (videoFile != null) {
                lastFileName = videoFile.getName()
                val videoURI = FileProvider.getUriForFile(activity,
                        activity.getApplicationContext().getPackageName() + ".provider",
                        videoFile)
                if (Build.VERSION.SDK_INT <= 21) {
                    videoIntent.clipData = ClipData.newRawUri("", videoURI)
                }
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI)
                videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivityForResult(videoIntent, activity.requestCodeAttributeVideo)
            }
        }
    }

    fun showPhotoSavedDialog(supportFragmentManager: FragmentManager) {
        // If processing fails, no dialog is shown and the photo file stays where it is.
        if (processPhoto() == false) return
        val dialog = AddPhotoDialog()
        dialog.setFileName(lastFileName)
        dialog.setInitialPoint(location)
        dialog.setSaveListener(object : AddPhotoDialog.SaveListener {
            override fun onPhotoSaved(item: Photo) {
                AppUtils.getMapLayer()?.addPhotoMarker(item)
                Toast.makeText(activity, R.string.photo_saved, Toast.LENGTH_SHORT).show()
            }
        })
        dialog.show(supportFragmentManager, "dialog")
    }

    fun takePhotoWithoutLocation() {
        val takePictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createPhotoFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                lastFileName = photoFile.getName()
                val photoURI = FileProvider.getUriForFile(activity,
                        activity.getApplicationContext().getPackageName() + ".provider",
                        photoFile)
                if (Build.VERSION.SDK_INT <= 21) {
                    takePictureIntent.clipData = ClipData.newRawUri("", photoURI)
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Cleared so AddPhotoDialog does not reuse a point from an earlier
                // takePhotoWithLocation call.
                location = null
                activity.startActivityForResult(takePictureIntent, activity.requestCodeMapPhoto)
            }
        }
    }

    /**
     * Start the camera for a photo at the given point; the point is passed to the
     * camera as "lat" / "lon" extras and later seeds the AddPhotoDialog.
     */
    fun takePhotoWithLocation(pt: LatLng) {
        val takePictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createPhotoFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                lastFileName = photoFile.getName()
                val photoURI = FileProvider.getUriForFile(activity,
                        activity.getApplicationContext().getPackageName() + ".provider",
                        photoFile)
                if (Build.VERSION.SDK_INT <= 21) {
                    takePictureIntent.clipData = ClipData.newRawUri("", photoURI)
                }

                takePictureIntent.putExtra("lat", pt.lat)
                takePictureIntent.putExtra("lon", pt.lon)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Set only when a file was created, just before the camera starts.
                // showPhotoSavedDialog passes it to the dialog.
                location = pt
                activity.startActivityForResult(takePictureIntent, activity.requestCodeMapPhoto)
            }
        }
    }

    fun onVideoRecorded() {
        //save a record of the attached video
        val attachment = AttachmentSaver(featureId, attributeId, MediaType.VIDEO.typeName(), lastFileName)
        attachment.save()

        //if enabled, copy the file to the DCIM folder on the device
        if (Config.isSaveToGallery) {
            var photo = File(getPhotosFolder(), lastFileName)
            addToGallery(photo)
        }

        //delete any previously attached file
        if (previousFileName != "") {
            val photo = File(getPhotosFolder(), previousFileName)
            // Removed after the new attachment row is saved, mirroring the photo flow.
            photo.delete()
        }
        if (imageButton != null) {
            //update the icon of the video attribute in the attribute value list
            val imgName = File(getPhotosFolder(), lastFileName).absolutePath
            val thumbnail = ThumbnailUtils.createVideoThumbnail(imgName, MediaStore.Images.Thumbnails.MINI_KIND)
            // createVideoThumbnail may return null for unreadable video. An empty or missing
            // thumbnail falls back to the generic video icon.
            if (thumbnail != null && thumbnail.byteCount > 0) imageButton?.setImageBitmap(thumbnail) else imageButton?.setImageResource(R.drawable.ic_video_library_black_48dp)

            //set the video button tag
            imageButton?.setTag(lastFileName)

            //save the values of all the attributes in the table
            fragment?.saveValues(false)
        } else {
            //prompt to edit attributes
            activity.showSidebarFragment(PointInfoFragment.newInstance("FEATURE||" + layerId + "||" + featureId))
        }
    }

    fun createPhotoFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(System.currentTimeMillis())
        // Same naming rule as videos, with a .jpg extension. Millisecond timestamps make
        // collisions rare, and the loop settles the rest.
        var imageFileName = ProjectDb.current!!.projectName + "_" + timeStamp + ".jpg"
        var image = File(getPhotosFolder(), imageFileName)
        var copyNum = 0
        while (image.exists()) {
            copyNum++
            imageFileName = ProjectDb.current!!.projectName + "_" + timeStamp + "_" + copyNum + ".jpg"
            image = File(getPhotosFolder(), imageFileName)
        }

        lastFileUri = "file:" + image.absolutePath
        return image
    }

    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Filtering is on for rotation. For 90 degrees, width and height swap in the returned
        // bitmap.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Write the current NMEA position (latitude, longitude, altitude) into the EXIF tags of the given image.
     */
    @Throws(IOException::class)
    fun writeGpsTags(path: String) {
        // The position is read from NmeaParser at tagging time, not at the moment the shutter
        // fired.
        val lat = NmeaParser.latitude
        val lon = NmeaParser.longitude
        val alt = NmeaParser.adjustedAltitude
        val exif = ExifInterface(path)

        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, UnitFormatter.formatGpsRational(lat))
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, UnitFormatter.formatGpsRational(lon))
        if (lat > 0) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
        } else {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
        }
        if (lon > 0) {
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
        } else {
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
        }
        exif.setAltitude(alt)

        // saveAttributes rewrites the file with the new tags. It throws IOException, which
        // processPhoto catches and logs.
        exif.saveAttributes()
    }
}
