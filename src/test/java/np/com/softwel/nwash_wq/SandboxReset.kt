/*
 * Registered as a TestEnvironmentLifecyclePlugin, this plugin resets the app's static state before
 * each test's application is set up. Some fields are assigned directly, while private ones are
 * reached by name through field() and zero(). The order matters in two ways. Live objects (the
 * project database, the location provider, the NTRIP client and its log stream) are closed or
 * stopped before the references to them are nulled. Fields whose start value is not null or zero
 * are restored after zero() has run on their class. Each close or stop is wrapped in runCatching
 * so that one failure cannot end the reset halfway.
 */
package np.com.softwel.nwash_wq

import androidx.core.content.FileProvider
import antenna.AntennaType
import antenna.FixType
import antenna.LocationProvider
import antenna.NmeaParser
import antenna.ParserState
import antenna.RtcmAntennaManager
import app.map.MapCanvas
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.Settings
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import np.com.softwel.nwash_wq.tracking.TrackFeatureService
import np.com.softwel.nwash_wq.tracking.TrackRecorderService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Test support, not a test. Robolectric runs all test classes of the suite in one sandbox class
 * loader, so the app's static state outlives the test that set it: the open project and the
 * project-opened listener of an old MapsActivity, the map singletons in AppUtils, the GNSS
 * singletons and their listener lists (fragments of finished tests), the tracking services, and
 * androidx FileProvider's root cache (keyed by authority, so it keeps the previous test's
 * external-files dir). Registered in META-INF/services, Robolectric calls this before every test
 * sets up its application; it puts that state back to what a fresh process starts with.
 */
class SandboxReset : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        runCatching { ProjectDb.current?.close() }
        ProjectDb.current = null
        // The old activity's listener is replaced by an empty lambda, so opening a project in a
        // later test no longer calls into that activity.
        ProjectDb.projectOpenedListener = {}
        field(ProjectDb::class.java, "currentName").set(null, "")

        AppUtils.mapView = null
        AppUtils.mapLayer = null
        AppUtils.mapProjection = null
        zero(MapCanvas::class.java)

        zero(Settings::class.java)
        (field(Settings::class.java, "failed").get(null) as MutableSet<*>).clear()
        zero(SettingsActivity::class.java)

        // The provider is stopped while its fields still hold their objects; afterwards zero()
        // would null them.
        runCatching { LocationProvider.stop() }
        zero(LocationProvider::class.java)
        NmeaParser.listenerList.clear()
        NmeaParser.satelliteMap.clear()
        zero(NmeaParser::class.java)
        // zero() sets every non-primitive var to null, so enum vars with a non-null start value
        // are set back here.
        NmeaParser.fixType = FixType.Invalid
        NmeaParser.source = AntennaType.Internal

        // The client is stopped and the stream closed before zero() drops the references to them.
        GnssConnectionService.ntripClient?.let { runCatching { it.stop() } }
        GnssConnectionService.logStream?.let { runCatching { it.close() } }
        zero(GnssConnectionService::class.java)
        // RtcmAntennaManager reads its models from the assets when first touched: only after an
        // application has existed. (GeoidManager and HeadingSensorHolder bind the context of their
        // first user for good, so they are left alone.)
        if (field(App::class.java, "AppContext").get(null) != null) {
            zero(RtcmAntennaManager::class.java)
            // The antenna and parser state are restored after zero() because their start values
            // are not null.
            RtcmAntennaManager.antenna = RtcmAntennaManager.defaultAntenna
            field(RtcmAntennaManager::class.java, "parserState").set(null, ParserState.Preamble)
            (field(RtcmAntennaManager::class.java, "buffer").get(null) as MutableList<*>).clear()
            (field(RtcmAntennaManager::class.java, "listeners").get(null) as MutableList<*>).clear()
        }
        zero(TrackRecorderService::class.java)
        zero(TrackFeatureService::class.java)

        // Each export service keeps a static AtomicBoolean "busy". Setting it back to false keeps
        // a flag left by an earlier test from affecting the next one. The full class name is built
        // from the exports package and each subpackage.
        for (service in listOf("csv.CsvExportService", "geojson.GeoJsonExportService", "gpkg.GpkgExportService",
                "kml.KmzExportService", "shapefile.ShapeFileExportService", "spreadsheet.SpreadsheetExportService",
                "swmz.ProjectExportService")) {
            (field(Class.forName("np.com.softwel.nwash_wq.exports.$service"), "busy").get(null) as AtomicBoolean).set(false)
        }
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, not inherited ones, and throws if
     * the name is absent. A renamed field therefore makes every test's setup fail.
     */
    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Puts the static vars of [cls] (a Kotlin object, or a class with a companion) back to their
     * start values where those are 0/false/""/null; list vars are emptied. Vals stay.
     */
    private fun zero(cls: Class<*>) {
        // Only static, non-synthetic fields are touched. Final fields are skipped after being made
        // accessible, so vals keep their values even when they hold collections.
        for (f in cls.declaredFields) {
            if (!Modifier.isStatic(f.modifiers) || f.isSynthetic) continue
            f.isAccessible = true
            if (Modifier.isFinal(f.modifiers)) continue
            val value = f.get(null)
            // Collections are checked first so that a var holding a list is emptied in place
            // rather than set to null. A String var becomes "" even if it is nullable, and any
            // other object var becomes null. Primitive types not listed, such as char, byte and
            // short, are left unchanged.
            when {
                value is MutableCollection<*> -> value.clear()
                f.type == java.lang.Boolean.TYPE -> f.setBoolean(null, false)
                f.type == java.lang.Integer.TYPE -> f.setInt(null, 0)
                f.type == java.lang.Long.TYPE -> f.setLong(null, 0)
                f.type == java.lang.Float.TYPE -> f.setFloat(null, 0f)
                f.type == java.lang.Double.TYPE -> f.setDouble(null, 0.0)
                f.type == String::class.java -> f.set(null, "")
                !f.type.isPrimitive -> f.set(null, null)
            }
        }
    }
}
