package app.storage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import app.geo.LatLng
import app.model.Attachment
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.model.Symbol
import app.photo.Photo
import app.project.ProjectDb
import app.ui.AttributeListFragment
import dialogs.AddPhotoDialog
import dialogs.AudioRecorderDialog
import java.io.File
import java.io.FileOutputStream
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaCaptureTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close2()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun start(): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // no background map: the tile servers are hosts these machines lack
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "media")
        return Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
    }

    @Test
    fun photoAtPickedPointIsSavedWithRowsExifAndMarker() {
        val app = RuntimeEnvironment.getApplication()
        // a camera app that answers ACTION_IMAGE_CAPTURE
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo()
        camera.activityInfo.packageName = "com.example.camera"
        camera.activityInfo.name = "Camera"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val activity = start()

        activity.fileAttributeManager.takePhotoWithLocation(LatLng(27.7, 85.3))
        val capture = shadowOf(activity).nextStartedActivityForResult
        // the camera writes its JPEG to the file it was given
        val file = File(getPhotosFolder(), activity.fileAttributeManager.lastFileName)
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as AddPhotoDialog
        dialog.alertDialog.findViewById<EditText>(R.id.txtRemarks).setText("well head")
        dialog.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val photo = Photo.loadAll().single()
        assertEquals("well head", photo.Remarks)
        assertEquals(27.7, photo.lat, 1e-9)
        assertEquals(file.name, photo.PhotoFileName)
        assertEquals("N", ExifInterface(file).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertTrue(AppUtils.getMapLayer()!!.markers.any { it.tag == "PHOTO||" + photo.UUID })
    }

    @Test
    fun audioRecordingIsSavedIntoTheFeatureAttribute() {
        val activity = start()
        val layer = Layer.create("Wells", GeometryType.POINT, Symbol(), false)
        Layer.add(layer)
        val field = Attachment("f1", layer.uuid, "Sound", MediaType.AUDIO)
        field.save()
        val feature = Feature(layerId = layer.uuid, name = "W1")
        feature.save()
        val attributes = AttributeListFragment.newInstanceForFeature(feature)
        activity.supportFragmentManager.beginTransaction().add(R.id.mapContainer, attributes).commitNow()

        attributes.requireView().findViewById<LinearLayout>(R.id.attributeList).findViewWithTag<ImageButton>("").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val recorder = activity.supportFragmentManager.fragments.filterIsInstance<AudioRecorderDialog>().single()
        val record = (recorder.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        record.performClick()   // Record
        record.performClick()   // Stop
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(recorder.filename, Feature.findById(feature.uuid)!!.attributes["f1"]!!.value)
    }
}
