/*
 * Runs MapsActivity on a project named media and drives photo and audio capture end to end. It
 * covers a photo at a pressed map point or at the GNSS position, the camera result, the save
 * dialog, EXIF tags and photo markers. It also covers recording audio into a feature attribute,
 * the recorder's cancel and failure paths, editing and deleting from the photo view, and the
 * gallery copy. The camera is a registered resolver entry plus a JPEG the test writes itself, and
 * locations come from the shadow LocationManager. The main looper is idled after each step so
 * posted work has run before the assertions.
 */
package app.storage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import antenna.AntennaType
import antenna.LocationProvider
import antenna.NmeaParser
import app.geo.LatLng
import app.geo.projection.UtmProjection
import app.model.Attachment
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.model.Symbol
import app.photo.Photo
import app.project.ProjectDb
import app.ui.AttributeListFragment
import app.ui.PhotoViewFragment
import dialogs.AddPhotoDialog
import dialogs.AudioRecorderDialog
import dialogs.TextInputDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaCaptureTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun start(): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        // Permissions are granted before the activity starts so its permission checks pass without
        // a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // no background map: the tile servers are hosts these machines lack
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "media")
        return Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
    }

    /** A camera app answers ACTION_IMAGE_CAPTURE by writing a JPEG to the file it was given. */
    private fun answerCamera(activity: MapsActivity): File {
        // The activity must already have started the capture; its recorded intent is passed back
        // to receiveResult.
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The activity keeps the name it gave the camera in lastFileName, so the test writes the
        // image there.
        val file = File(getPhotosFolder(), activity.fileAttributeManager.lastFileName)
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // No data intent is returned; the result only says the file is ready.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    private fun addCameraApp() {
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the capture intent resolvable, so
        // the activity finds a camera app.
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo()
        camera.activityInfo.packageName = "com.example.camera"
        camera.activityInfo.name = "Camera"
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    private fun saveDialog(activity: MapsActivity, remarks: String) {
        // The add-photo dialog is shown under the tag "dialog"; the remarks go into its text box
        // and the positive button saves.
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as AddPhotoDialog
        dialog.alertDialog.findViewById<EditText>(R.id.txtRemarks).setText(remarks)
        dialog.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun photoAtPickedPointIsSavedWithRowsExifAndMarker() {
        addCameraApp()
        val activity = start()

        // toolbar take-photo mode, then a press on the map picks the point
        shadowOf(activity).clickMenuItem(R.id.action_take_photo)
        // onMapLongPress takes a projected position, here 27.7 N 85.3 E projected into UTM zone
        // 45.
        AppUtils.getMapLayer()!!.onMapLongPress(UtmProjection.forZone(45).project(LatLng(27.7, 85.3)))
        val file = answerCamera(activity)
        saveDialog(activity, "well head")

        val photo = Photo.loadAll().single()
        assertEquals("well head", photo.Remarks)
        assertEquals(27.7, photo.lat, 1e-6)
        assertEquals(file.name, photo.PhotoFileName)
        assertEquals("N", ExifInterface(file).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        // getAltitude returns the -1 default only when no altitude tag exists, so 0 shows that an
        // altitude of zero was written.
        assertEquals(0.0, ExifInterface(file).getAltitude(-1.0), 1e-6)
        // a picked point's marker can be dragged to move the photo
        val marker = AppUtils.getMapLayer()!!.markers.single { it.tag == "PHOTO||" + photo.UUID }
        marker.position = LatLng(27.701, 85.3)
        // onMarkerMoved writes the marker's new position to the photo's row.
        AppUtils.getMapLayer()!!.onMarkerMoved(marker)
        assertEquals(27.701, Photo.findByUuid(photo.UUID)!!.lat, 1e-9)
    }

    @Test
    fun photoButtonSavesThePhotoAtTheGnssPosition() {
        addCameraApp()
        // LocationProvider is stopped before the activity starts and initialized afterwards, so it
        // runs with the internal source chosen here.
        NmeaParser.source = AntennaType.Internal
        LocationProvider.stop()
        val activity = start()
        LocationProvider.initialize()

        // The photo button starts the camera at once, with no point picked on the map.
        activity.findViewById<ImageButton>(R.id.btnDrawPhoto).performClick()
        val file = answerCamera(activity)
        val loc = Location(LocationManager.GPS_PROVIDER)
        loc.latitude = -8.5
        loc.longitude = 85.3
        loc.altitude = 1300.0
        loc.accuracy = 3f
        loc.time = System.currentTimeMillis()
        // The location arrives after the camera result; the southern latitude makes the EXIF
        // reference "S", and the stored elevation must match the EXIF altitude.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        shadowOf(Looper.getMainLooper()).idle()
        // Empty remarks still save the photo.
        saveDialog(activity, "")

        val photo = Photo.loadAll().single()
        assertEquals(-8.5, photo.lat, 1e-9)
        assertEquals("S", ExifInterface(file).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals(photo.elv, ExifInterface(file).getAltitude(0.0), 1e-3)
        assertTrue(AppUtils.getMapLayer()!!.markers.any { it.tag == "PHOTO||" + photo.UUID })
    }

    @Test
    fun audioRecordingIsSavedIntoTheFeatureAttribute() {
        val activity = start()
        // A point layer with an AUDIO attribute field, so the attribute list shows a record button
        // for that field.
        val layer = Layer.create("Wells", GeometryType.POINT, Symbol(), false)
        Layer.add(layer)
        val field = Attachment("f1", layer.uuid, "Sound", MediaType.AUDIO)
        field.save()
        val feature = Feature(layerId = layer.uuid, name = "W1")
        feature.save()
        val attributes = AttributeListFragment.newInstanceForFeature(feature)
        // commitNow adds the fragment synchronously, so its view exists for the next line.
        activity.supportFragmentManager.beginTransaction().add(R.id.mapContainer, attributes).commitNow()

        // The record button is found by its empty view tag.
        attributes.requireView().findViewById<LinearLayout>(R.id.attributeList).findViewWithTag<ImageButton>("").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val recorder = activity.supportFragmentManager.fragments.filterIsInstance<AudioRecorderDialog>().single()
        val record = (recorder.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        record.performClick()   // Record
        record.performClick()   // Stop
        shadowOf(Looper.getMainLooper()).idle()

        // After Stop, the recorder's file name is stored as the feature's f1 attribute value.
        assertEquals(recorder.filename, Feature.findById(feature.uuid)!!.attributes["f1"]!!.value)
    }

    @Test
    fun audioRecorderCancelledBeforeRecordingFreesTheMicrophone() {
        val activity = start()
        // Shown with no feature; cancelling before Record must still release the MediaRecorder the
        // dialog holds.
        val recorder = AudioRecorderDialog()
        recorder.show(activity.supportFragmentManager, "")
        shadowOf(Looper.getMainLooper()).idle()
        (recorder.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // STATE_RELEASED shows that release was called on the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder.recorder).state)
    }

    /** A recorder whose prepare fails, as on a device without a usable microphone. */
    @Implements(MediaRecorder::class)
    class UnpreparableRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun prepare() { throw IOException("no microphone") }
    }

    @Test
    @Config(shadows = [UnpreparableRecorder::class])
    fun audioRecorderThatCannotPrepareCloses() {
        val activity = start()
        AudioRecorderDialog().show(activity.supportFragmentManager, "")
        shadowOf(Looper.getMainLooper()).idle()
        // When prepare throws, the dialog dismisses itself, so no AudioRecorderDialog remains.
        assertTrue(activity.supportFragmentManager.fragments.none { it is AudioRecorderDialog })
    }

    @Test
    fun photoMarkerOpensTheViewToEditRemarksAndDelete() {
        val activity = start()
        val file = File(getPhotosFolder(), "ph1.jpg")
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The photo row is saved directly, and reloadAll then builds its marker from the database.
        Photo("p1", 27.7, 85.3, 1300.0, "", 0L, 0L, 1, file.name).saveToDb()
        val controller = AppUtils.getMapLayer()!!
        controller.reloadAll()

        controller.onMarkerClick(controller.markers.single { it.tag == "PHOTO||p1" })
        shadowOf(Looper.getMainLooper()).idle()
        val view = (activity.currentFragment!!.get() as PhotoViewFragment).requireView()
        // The info text lists the stored photo's elevation.
        assertTrue(view.findViewById<TextView>(ViewIds.txtPhotoInfo).text.contains("Elevation"))
        view.findViewById<ImageView>(ViewIds.imgPhoto).performClick()
        assertEquals("image/*", shadowOf(activity).nextStartedActivity.type)
        view.findViewById<ImageButton>(ViewIds.btnEditRemarks).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = activity.supportFragmentManager.fragments.filterIsInstance<TextInputDialog>().single().dialog as AlertDialog
        input.findViewById<EditText>(R.id.input).setText("spring box")
        // The positive button stores the remarks at once, and the info text shows them without
        // another idle.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("spring box", Photo.findByUuid("p1")!!.Remarks)
        assertTrue(view.findViewById<TextView>(ViewIds.txtPhotoInfo).text.contains("spring box"))

        view.findViewById<ImageButton>(ViewIds.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Photo.findByUuid("p1"))
        assertFalse(file.exists())
        assertTrue(controller.markers.none { it.tag.startsWith("PHOTO") })
    }

    @Test
    fun galleryCopyBelowApi29GoesToThePublicDcimFolder() {
        val activity = start()
        val photo = File(getPhotosFolder(), "media_1.jpg").apply { writeText("jpeg") }
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 28 so that addToGallery takes its branch for versions below 29. The
        // finally block restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            activity.fileAttributeManager.addToGallery(photo)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Below 29 the photo is copied under the same name into the public DCIM folder, with its
        // content unchanged.
        assertEquals("jpeg", File(dcim, "media_1.jpg").readText())
    }
}
