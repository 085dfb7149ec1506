/*
 * Runs MapsActivity under Robolectric to check that a video captured for a feature's attachment
 * field is stored in the project database under that field's id. The test opens the AttrVideos
 * project and adds a point layer with one video attachment field and one feature. It shows the
 * attribute list for that feature and clicks the capture button. It then writes the file the
 * camera would have written, returns RESULT_OK to the activity, and reads the attribute_values
 * rows for the feature.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import app.model.Attachment
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.model.Symbol
import app.project.ProjectDb
import app.storage.getPhotosFolder
import java.io.File
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttributeListFragmentTest {

    @Test
    fun videoAttributeIsSavedUnderTheFieldKey() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A BackgroundMapType of 0 is stored before the activity is built, so no background map
        // tiles are requested while it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo()
        camera.activityInfo.packageName = "com.example.camera"
        camera.activityInfo.name = "Camera"
        // Registers a resolvable activity for ACTION_VIDEO_CAPTURE so the capture intent has a
        // handler under Robolectric.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera)
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "AttrVideos")
        val activity = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        val layer = Layer.create("Wells", GeometryType.POINT, Symbol(), false)
        Layer.add(layer)
        // The attachment field id f1 is the key the saved value is expected under at the end.
        Attachment("f1", layer.uuid, "Clip", MediaType.VIDEO).save()
        val feature = Feature(layerId = layer.uuid, name = "W1")
        feature.save()
        val attributes = AttributeListFragment.newInstanceForFeature(feature)
        activity.supportFragmentManager.beginTransaction().add(R.id.mapContainer, attributes).commitNow()

        // Clicking the capture button in the attribute list starts the capture activity that is
        // recorded next.
        attributes.requireView().findViewById<LinearLayout>(R.id.attributeList).findViewWithTag<ImageButton>("").performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The activity picks the output file name when it starts the capture, so the name is read
        // back from its fileAttributeManager.
        val name = activity.fileAttributeManager.lastFileName
        // Writes the file the camera would produce before the result is delivered, so the result
        // handler finds it in the photos folder.
        File(getPhotosFolder(), name).writeBytes(ByteArray(16))
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        // Runs the work posted by the result handling so the value is saved before the query.
        shadowOf(Looper.getMainLooper()).idle()

        val rows = ProjectDb.current!!.db.rawQuery("SELECT field_id, value FROM attribute_values WHERE item_id=?", arrayOf(feature.uuid))
        val saved = ArrayList<String>()
        while (rows.moveToNext()) saved.add(rows.getString(0) + "=" + rows.getString(1))
        rows.close()
        // Exactly one row must exist, keyed by f1, with the generated file name as its value.
        assertEquals(listOf("f1=$name"), saved)
    }
}
