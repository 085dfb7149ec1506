package app.localdb

import app.project.ProjectDb
import app.sanitary.InspectionSample
import app.sanitary.WaterQualitySample
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.UploadCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapUploaderTest {
    @get:Rule
    val server = NwashServerRule()

    @After
    fun close() {
        ProjectDb.current?.close2()
        ProjectDb.current = null
    }

    @Test
    fun confirmedUploadSendsTheProjectAndMarksItsSamplesSent() {
        getProjectsFolder().mkdirs()
        File("stubs/nwash-server/data/projects/WQ27001A.swm2").copyTo(File(getProjectsFolder(), "WQ27001A_wq.swm2"))
        ProjectDb.openProject("WQ27001A_wq")
        WaterQualitySample().apply { pointId = "WQ27001A-tap-1"; pointType = "Taps"; sampleCode = "S-1" }.insert2()
        InspectionSample().apply { pointId = "WQ27001A-tap-1"; pointType = "Taps" }.save()
        assertEquals(LoginResult.Ok, LoginService.login("surveyor@nwash.test", "secret-1", false))

        val activity = Robolectric.buildActivity(MapsActivity::class.java).get()
        assertTrue(UploadCallback(activity).invoke())

        NwashServerRule.waitFor { InspectionSample.getAll().none { it.isNew } }
        assertFalse(WaterQualitySample.getAll().single().isNew)
        // WQ_Type 0 (Project) goes to upload_project; the stand-in keeps the archive
        val stored = File(server.uploads, "project").listFiles { f -> f.name.endsWith("WQ27001A_wq.swmz") }!!
        assertEquals(1, stored.size)
        assertTrue(stored[0].length() > 0)
    }
}
