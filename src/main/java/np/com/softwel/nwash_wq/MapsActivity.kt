/*
 * Runs the main map screen. onCreate builds the drawing and measuring controllers and stores them
 * in AppUtils, and initMapView creates the map controller. Once storage permission is granted,
 * initializeMap starts the location, NMEA and heading sources and then opens, loads or asks for a
 * project. One sidebar panel at a time is shown beside the map and tracked through a weak
 * reference, with the map container narrowed to 320 dp while a panel is open. Camera, settings,
 * Bluetooth and document results return through onActivityResult, and capture results that arrive
 * while paused are kept in pending flags until onPostResume or the startup callback handles them.
 * Incoming intents carry files to import, search results that move the camera, and requests to
 * open a recorder or GNSS connection panel.
 */
package np.com.softwel.nwash_wq

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.lang.ref.WeakReference
import app.map.MapMarker
import dialogs.AboutDialogFragment
import dialogs.ConfirmDialog
import dialogs.CsvExportDialogFragment
import dialogs.GeoJsonExportDialog
import dialogs.GeopackageExportDialog
import dialogs.KmzExportDialog
import dialogs.NewLayerDialog
import dialogs.OpenProjectDialogFragment
import dialogs.ShapeExportDialog
import dialogs.SpreadsheetExportDialog
import app.model.Feature
import app.model.Layer
import app.model.MediaCounter
import app.ui.BaseMapFragment
import app.ui.CompassFragment
import app.ui.GnssConnectionFragment
import app.ui.GnssFragment
import app.ui.GnssStatusFragment
import app.ui.GroupedLayerSidebarFragment
import app.ui.NtripFragment
import app.ui.PanelListener
import app.ui.ProjectAttributeFragment
import app.ui.ProjectSidebarFragment
import app.ui.RecordSidebarFragment
import app.ui.RecordTrackFragment
import app.ui.SkyplotFragment
import app.geo.BoundingBox
import app.geo.LatLng
import antenna.BluetoothDeviceBase
import antenna.HeadingSensorHolder
import antenna.LocationProvider
import antenna.NmeaReceiver
import antenna.SerialDriver
import app.localdb.LoginDialogFragment
import app.localdb.LoginService
import app.localdb.ProjectType
import app.localdb.getWqType
import app.localdb.setSurveyorName
import app.map.DrawMenuController
import app.map.MapController
import app.map.MapProjection
import app.map.MarkerOverlay
import app.map.PolygonOverlay
import app.map.PolylineOverlay
import app.ui.MapEvents
import app.ui.PointInfoFragment
import np.com.softwel.nwash_wq.cad.ViewControl
import np.com.softwel.nwash_wq.exports.swmz.ProjectExportService
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import np.com.softwel.nwash_wq.map.mapscaleview.MapScaleView
import np.com.softwel.nwash_wq.nwash.NewProjectActivity
import np.com.softwel.nwash_wq.nwash.activities.SanitaryInspectionListActivity
import np.com.softwel.nwash_wq.nwash.activities.WaterQualityListActivity
import np.com.softwel.nwash_wq.tracking.TrackFeatureService
import np.com.softwel.nwash_wq.tracking.TrackRecorderService
import app.photo.Photo
import app.project.FileCopier
import app.project.ProjectArchiver
import app.project.ProjectDb
import app.project.ProjectIndex
import app.project.ProjectLoadTask
import app.storage.AppUtils
import app.storage.DensityUtil
import app.storage.AppEdition
import app.storage.MediaCapture
import app.storage.Settings
import app.storage.StorageSetup
import app.storage.UnitFormatter
import app.storage.getCacheFolder
import app.storage.getExportFolder
import app.storage.requestStoragePermissions
import app.storage.toggleDrawer

/**
 * Acts as its own navigation drawer listener, which onCreate registers. Through PanelListener it
 * receives onMaximize and onMinimize from sidebar panels.
 */
class MapsActivity: AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, PanelListener {
    /**
     * These three flags are set by onActivityResult when a capture result arrives while the
     * activity is not resumed. Each is cleared once its MediaCapture call has been made, either in
     * onPostResume or at the end of the StorageSetup callback.
     */
    private var pendingMapPhoto = false
    private var pendingAttributePhoto = false
    private var pendingAttributeVideo = false
    /**
     * True from onPostResume until onPause. onActivityResult reads it to decide whether to handle
     * a capture result now or defer it.
     */
    private var resumed = false
    /**
     * Set by a back press when no sidebar is open. A second press while it is still set exits the
     * activity, and a runnable posted for 2000 ms later clears it.
     */
    private var exitPending = false
    /**
     * Becomes true only at the end of the StorageSetup callback in initializeMap. Until then,
     * onPostResume neither opens a pending project nor replays deferred capture results.
     */
    var startupDone = false
    /**
     * Set in onNewIntent when a non-blank projectName arrives after startup has finished.
     * onPostResume consumes it by opening that project.
     */
    private var newProjectPending = false
    /**
     * Holds the panel shown in R.id.Sidebar, or null when none is open. showSidebarFragment sets
     * it and removeSidebarFragment clears it. onBackPressed checks only whether the reference
     * exists, not whether its target is still alive.
     */
    var currentFragment: WeakReference<BaseMapFragment>? = null
        private set
    /**
     * The MediaCapture instance is bound to this activity. Its five file and feature fields are
     * written to the instance state bundle and read back from it, so a capture in progress can
     * still be finished after the activity is recreated.
     */
    val fileAttributeManager = MediaCapture(this)

    /**
     * Shows a list of seven items and maps the tapped position to an action. Index 0 starts a
     * whole-project export through ProjectExportService. Indexes 1 to 6 open the matching format
     * dialog in non-share mode. The order of featureOptions must follow the when branches, or a
     * tap will start the wrong export.
     */
    private fun showExportOptions(){
     val featureOptions = arrayOf(getString(R.string.export_project), getString(R.string.export_kmz), getString(R.string.export_shapefiles),
         getString(R.string.export_geojson),
         getString(R.string.export_csv),
         getString(R.string.export_spreadsheet),
         getString(R.string.export_geopackage))

        val builder = AlertDialog.Builder(this)
         builder.setItems(featureOptions, DialogInterface.OnClickListener{ dialog, which ->
             when(which){
                 0->{
                     // ProjectDb.current!! throws when no project is open. The catch turns that,
                     // and any other failure to start the export, into the export_failed toast.
                     try {
                         ProjectExportService.startExport(this, ProjectDb.current!!.projectName)
                     } catch (e: Exception) {
                         e.printStackTrace()
                         Toast.makeText(this, getString(R.string.export_failed),
                             Toast.LENGTH_SHORT).show()
                     }
                 }
                 1->{
                     showKmzExport(false)
                 }
                 2->{
                     showShapefileExport(false)
                 }
                 3->{
                     showGeojsonExport(false)
                 }
                 4->{
                     showCsvExport(false)
                 }
                 5->{
                     showSpreadsheetExport(false)
                 }
                 6->{
                     showGeopackageExport(false)
                 }
                 else->{
                 }
             }
         })

        val dialog = builder.create()
        dialog.show()

    }


    /**
     * Runs only once storage permission is granted, either from initMapView or from
     * onRequestPermissionsResult. Registers gpsProviderReceiver, which onStop unregisters and
     * onStart registers again.
     */
    private fun initializeMap() {
        // These sources start before StorageSetup.setup is called. Because of that, they are
        // already running whatever the outcome of the project choice in the callback.
        LocationProvider.initialize()
        NmeaReceiver.register()
        this.registerReceiver(gpsProviderReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        HeadingSensorHolder.instance.start()
        // The project choice in this callback goes in a fixed order. Queued files are loaded
        // first. Otherwise a project that is still open only refreshes the UI, then a remembered
        // projectName is opened, then the user is offered existing projects. With no projects at
        // all, NewProjectActivity is started.
        StorageSetup.setup(this) {
            // Close the open project unless a background service is still using it
            if (!GnssConnectionService.isConnected
                && !TrackRecorderService.isRecording()
                && !TrackFeatureService.isRecording()
            ) {
                ProjectDb.current?.close()
                ProjectDb.current = null
            }

            // Files waiting in ProjectIndex's queue take priority. ProjectLoadTask loads them and
            // reports through ProjectLoadedCallback, and no other project is opened on this pass.
            if (ProjectIndex.queuedFiles().size > 0) {
                ProjectLoadTask(this, ProjectLoadedCallback(this)).execute()
            }else {
                if (ProjectDb.current == null) {
                    // At this point projectName comes either from the restored instance state or
                    // from a "projectName" intent extra seen by onNewIntent.
                    if (!projectName.isBlank()) {
                        ProjectDb.openProject(projectName)
                    } else {
                        if (ProjectDb.listProjects().size > 0) {
                            // showDialogSafely is used so that a show() that throws still adds the
                            // picker, through a commit that allows state loss.
                            val dialog = OpenProjectDialogFragment()
                            showDialogSafely(supportFragmentManager, dialog, "")
                        } else {
                            val i = Intent(this, NewProjectActivity::class.java)
                            startActivity(i)
                        }
                    }
                }else {
                    updateProjectUi()
                }
            }

            // Deferred capture results are also handled here, because onPostResume skips them
            // while startupDone is still false. Without this step, a result that arrived during
            // startup would be lost.
            if (pendingMapPhoto) {
                fileAttributeManager.showPhotoSavedDialog(supportFragmentManager)
                pendingMapPhoto = false
            }
            if (pendingAttributePhoto) {
                fileAttributeManager.onPhotoCaptured()
                pendingAttributePhoto = false
            }
            if (pendingAttributeVideo) {
                fileAttributeManager.onVideoRecorded()
                pendingAttributeVideo = false
            }
            // On API 30 and above, the folder-moved notice appears once. The AndroidRFolderMsg2
            // preference records that it has been shown, so later starts skip it.
            if (Build.VERSION.SDK_INT >=30 && !AppUtils.getDefaultPreferences().getBoolean("AndroidRFolderMsg2", false)){
                ConfirmDialog.Factory.create(R.string.sw_maps_folder_moved,
                    R.string.sw_maps_folder_moved_msg, R.string.ok)
                    .show(supportFragmentManager, "")
                AppUtils.getDefaultPreferences().edit().putBoolean("AndroidRFolderMsg2", true).apply()
            }
            // Set last, so that onPostResume treats startup as finished only after the project
            // choice and the capture replays above have run.
            startupDone = true
        }

        // Runs right after StorageSetup.setup is called, not inside its callback.
        initDrawerHelper()
    }

    /**
     * Applies the open project to the screen: it sets the toolbar subtitle, the "Project"
     * preference, the Settings state and the map layers. The final setSurveyorName call
     * dereferences ProjectDb.current with !!, so this method requires a project to be open.
     */
    private fun updateProjectUi() {
        val currentProject = ProjectDb.current
        val title = currentProject?.projectName ?: ""
        findViewById<Toolbar>(R.id.toolbar).subtitle = title
        AppUtils.getDefaultPreferences().edit().putString("Project", title).apply()
        // The open project's name is removed from Settings.projectNames, then the settings are
        // saved and marked unmodified.
        Settings.projectNames().remove(title)
        Settings.save()
        Settings.setModified(false)
        // If initMapView has not yet created the map controller, the reload is deferred through
        // pendingProjectRefresh, which initMapView checks right after creating it. Otherwise the
        // controller runs these steps in order: clear transient lists, schedule the camera
        // restore, clear all layers, then reload.
        if (AppUtils.getMapLayer() != null) {
            AppUtils.getMapLayer()!!.clearTransientLists()
            AppUtils.getMapLayer()!!.restoreCameraDelayed()
            AppUtils.getMapLayer()!!.clearAllLayers()
            AppUtils.getMapLayer()!!.reloadAll()
        }else {
            pendingProjectRefresh = true
        }
        ProjectDb.current!!.setSurveyorName()
    }

    /**
     * Opens the record-feature sidebar and centres the map on GPS, but only for TubeWell projects.
     * Any other project type, or no project at all, returns without doing anything. When no layer
     * exists, the user is asked first. Answering yes opens the sidebar and a NewLayerDialog, and
     * answering no does nothing.
     */
    private fun showRecordFeatureDialog() {
        // Defined before the checks so that both the direct path and the dialog's yes button run
        // the same two steps.
        val recording = {
            showSidebarFragment(RecordSidebarFragment())
            AppUtils.getMapLayer()?.centerOnGps()
        }
        if (ProjectDb.current?.getWqType() != ProjectType.TubeWell) {
            return
        }
        if (Layer.count() == 0) {
            val builder = AlertDialog.Builder(this)
            builder.setIcon(R.drawable.ic_warning_black_36dp)
            builder.setTitle(getString(R.string.record_feature))
            builder.setMessage(getString(R.string.feature_layer_not_found))
            builder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener {
                    dialog, which ->
                recording()
                // By this point recording() has already set currentFragment to the new
                // RecordSidebarFragment, because showSidebarFragment assigns it before its
                // transaction runs. The dialog therefore receives that panel.
                NewLayerDialog.create(false, currentFragment?.get())
                    .show(supportFragmentManager, "") })
            builder.setNegativeButton(getString(R.string.no), null)
            builder.show()
        } else {
            recording()
        }
    }

    /**
     * Unlike feature recording, this has no project-type check. showSidebarFragment creates a
     * default project when none is open.
     */
    private fun startTrackRecording() {
        showSidebarFragment(RecordTrackFragment())
        AppUtils.getMapLayer()?.centerOnGps()
    }

    /**
     * Needs an open project. Unlike the sidebars, it does not create a default project; it shows a
     * toast and returns instead.
     */
    private fun takeMapPhoto() {
        if (ProjectDb.current == null) {
            Toast.makeText(this,"Project not loaded", Toast.LENGTH_SHORT).show()
            return }
        fileAttributeManager.takePhotoWithoutLocation()
    }

    /**
     * Uses the same seven positions as showExportOptions. Index 0 writes a project archive and
     * sends it as a zip with ACTION_SEND. Indexes 1 to 6 open the same format dialogs with share
     * set to true.
     */
    private fun showShareOptions(){
        val featureOptions = arrayOf(getString(R.string.share_project), getString(R.string.share_kmz), getString(R.string.share_shapefiles),
            getString(R.string.share_geojson),
            getString(R.string.share_csv),
            getString(R.string.share_spreadsheet),
            getString(R.string.share_geopackage))

        val builder = AlertDialog.Builder(this)
        builder.setItems(featureOptions, DialogInterface.OnClickListener { dialog, which ->
            when(which){
                0->{
                    try {
                        // The file that gets shared is <projectName>.swmz in getExportFolder().
                        // The archive written here therefore has to land at that path, or
                        // getUriForFile fails and the toast is shown.
                        ProjectArchiver.writeArchive()
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "application/zip"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Exported From " +
                                getString(R.string.app_name))
                        // FileProvider needs an authority that matches a provider declared for the
                        // app. Here it is the package name plus ".provider". A mismatch makes
                        // getUriForFile throw, and the catch below handles it.
                        shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                this,
                                applicationContext.packageName + ".provider",
                                File(
                                    getExportFolder(),
                                    ProjectDb.current!!.projectName + ".swmz"
                                )
                            )
                        )
                        startActivity(shareIntent)
                    } catch (e: Exception) {
                        // Also covers the NullPointerException raised when no project is open.
                        e.printStackTrace()
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_share_project),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                1->{
                    showKmzExport(true)
                }
                2->{
                    showShapefileExport(true)
                }
                3->{
                    showGeojsonExport(true)
                }
                4->{
                    showCsvExport(true)
                }
                5->{
                    showSpreadsheetExport(true)
                }
                6->{
                    showGeopackageExport(true)
                }
                else->{
                }
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Each of these six helpers passes share through unchanged to its dialog's newInstance.
     * showExportOptions passes false and showShareOptions passes true.
     */
    private fun showCsvExport(share:Boolean) {
        CsvExportDialogFragment.newInstance(share)
            .show(supportFragmentManager, "")
    }

    private fun showShapefileExport(share:Boolean) {
        ShapeExportDialog.newInstance(share)
            .show(supportFragmentManager, "")
    }

    private fun showKmzExport(share:Boolean) {
        KmzExportDialog.newInstance(share)
            .show(supportFragmentManager, "")
    }

    private fun showGeopackageExport(share:Boolean) {
        GeopackageExportDialog.newInstance(share)
            .show(supportFragmentManager, "")
    }

    private fun showGeojsonExport(share:Boolean) {
        GeoJsonExportDialog.newInstance(share)
            .show(supportFragmentManager, "")
    }

    private fun showSpreadsheetExport(share:Boolean) {
        SpreadsheetExportDialog.newInstance(share)
            .show(supportFragmentManager, "")
    }

    /**
     * Does nothing when no panel is referenced or when the referenced panel has been collected. A
     * plain commit throws once the activity state has been saved. The retry uses
     * commitAllowingStateLoss so the panel is removed either way.
     */
    private fun removeSidebarFragment() {
        if (currentFragment?.get() == null) return
        try {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right
                )
                .remove(currentFragment!!.get() as Fragment).commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right
                )
                .remove(currentFragment!!.get() as Fragment).commitAllowingStateLoss()
        }

        // Cleared after the removal has been committed. A later back press then skips onMinimize
        // and goes to the exit logic.
        currentFragment = null
    }

    /**
     * Counterpart of setMapSidebarWidth. Like it, this casts to RelativeLayout.LayoutParams, so
     * mapContainer must sit inside a RelativeLayout.
     */
    fun setMapFullSize(){
        val container = findViewById<FrameLayout>(R.id.mapContainer)
        val layoutParams = container.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = MATCH_PARENT
        layoutParams.width = MATCH_PARENT
        container.setLayoutParams(layoutParams)
    }

    /**
     * DensityUtil turns 320 dp into pixels. showSidebarFragment and onMaximize use the same width.
     */
    fun setMapSidebarWidth(){
        val container = findViewById<FrameLayout>(R.id.mapContainer)
        val layoutParams = container.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.height = MATCH_PARENT
        layoutParams.width = DensityUtil.dpToPx(320f)
        container.setLayoutParams(layoutParams)
    }

     /**
      * Creates a default project first when none is open, so no panel opens without a project. It
      * then removes any current panel, narrows the map container to 320 dp, resets any drawing in
      * progress, and replaces the contents of R.id.Sidebar with fr. It uses the same commit
      * fallback as removeSidebarFragment.
      */
     fun showSidebarFragment(fr: BaseMapFragment) {
        if (ProjectDb.current == null) {
            ProjectDb.createDefaultProject()
        }
        val loc = IntArray(2)
        val container = findViewById<FrameLayout>(R.id.mapContainer)
        container.getLocationOnScreen(loc)


         // The old panel leaves in its own transaction, with the slide-out animation, before the
         // replace below.
         if (currentFragment?.get() != null) {
             removeSidebarFragment()
         }

        val layoutParams = container.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.width = DensityUtil.dpToPx(320f)
        container.setLayoutParams(layoutParams)
        // Any drawing in progress on DrawMenuController is reset, so a half-drawn shape does not
        // carry over into the new panel.
        AppUtils.getMapView()?.resetDrawing()

        val fm = supportFragmentManager
         try {
             fm.beginTransaction()
                 .setCustomAnimations(
                     R.anim.slide_in_right,
                     R.anim.slide_out_right
                 )
                 .replace(R.id.Sidebar, fr)
                 .commit()
         }catch (ex:Exception){
             ex.printStackTrace()
             fm.beginTransaction()
                 .setCustomAnimations(
                     R.anim.slide_in_right,
                     R.anim.slide_out_right
                 )
                 .replace(R.id.Sidebar, fr)
                 .commitAllowingStateLoss()
         }
        // Assigned without waiting for the transaction. Checks such as currentFragment?.get() !is
        // X therefore see the new panel at once.
        currentFragment = WeakReference(fr)

    }

    /** The sidebar forms the map controller, dialogs and sidebars call: both show fr in the sidebar. */
    fun showFragment(fr: BaseMapFragment) = showSidebarFragment(fr)

    fun openFragment(fr: BaseMapFragment) = showSidebarFragment(fr)

    /**
     * The result comes back to onActivityResult under requestCodeBluetooth. If the user refuses,
     * the sidebar is closed there.
     */
    fun requestBluetoothEnable() {
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableIntent, requestCodeBluetooth)
    }

    /**
     * Toggles the map container's width while keeping its height at full. Worked example: at a
     * density of 2.0 a width of 640 px becomes MATCH_PARENT (-1), and a width of MATCH_PARENT goes
     * back to 320 dp, which is 640 px.
     */
    override fun onMaximize() {
        val container = findViewById<FrameLayout>(R.id.mapContainer)
        val layoutParams = container.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.height = MATCH_PARENT
        if (layoutParams.width == MATCH_PARENT){
            layoutParams.width = DensityUtil.dpToPx(320f)
            container.setLayoutParams(layoutParams)
        }else{
            layoutParams.width = MATCH_PARENT
            container.setLayoutParams(layoutParams)
        }
    }

    /**
     * Called from onCreate after the controllers are stored. It creates the MapController from the
     * map views and puts it in AppUtils, where every other method reads it. Startup continues in
     * initializeMap only when requestStoragePermissions returns true. Otherwise
     * onRequestPermissionsResult calls initializeMap later.
     */
    fun initMapView() {
        try {
            // http.agent is a JVM-wide system property. HttpURLConnection sends its value as the
            // User-Agent header on requests made after it is set.
            System.setProperty("http.agent", "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0")
        }catch (e:Exception){
            e.printStackTrace()
        }

        val viewControl = findViewById<ViewControl>(R.id.viewControl)
        val scaleView = findViewById<MapScaleView>(R.id.scaleView)
        val mapAttrib = findViewById<TextView>(R.id.lblOsmAttribution)

        AppUtils.setMapLayer(MapController(this, viewControl, scaleView, mapAttrib))
        if (requestStoragePermissions(this)) {
            initializeMap()
        }
        // Carries out a layer reload that updateProjectUi deferred because it ran before the
        // controller existed.
        if (pendingProjectRefresh) {
            AppUtils.getMapLayer()?.clearAllLayers()
            AppUtils.getMapLayer()?.reloadAll()
        }
        // The !! relies on setMapLayer having run a few lines above.
        AppUtils.getMapLayer()!!.restoreCameraDelayed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 5000 with a cancelled result closes the activity. Other results for that
        // code are ignored.
        if (requestCode == 5000){
            if (resultCode == RESULT_CANCELED) {
                finish()
            }
        }
        else if (requestCode == requestCodeBluetooth) {
            if (resultCode != RESULT_OK) {
                // A refused Bluetooth enable closes the sidebar. An accepted one reloads the
                // device list, but only when a GnssConnectionFragment with isConnectedUi true is
                // still showing.
                onMinimize()
            } else {
                val fragment = currentFragment?.get()
                if (fragment is GnssConnectionFragment) {
                    if (fragment.isConnectedUi) {
                        fragment.reloadDevices()
                    }
                }
            }
        } else if (requestCode == requestCodeMapPhoto) {
            if (resultCode != RESULT_OK) {
                return
            }
            // Showing a dialog fragment after the activity state is saved throws. When the
            // activity is not resumed, the result is therefore kept in a flag and handled in
            // onPostResume.
            if (resumed) {
                fileAttributeManager.showPhotoSavedDialog(supportFragmentManager)
            } else {
                pendingMapPhoto = true
            }
        } else if (requestCode == requestCodeAttributePhoto) {
            if (resultCode != RESULT_OK) {
                return
            }
            if (resumed) {
                fileAttributeManager.onPhotoCaptured()
            } else {
                pendingAttributePhoto = true
            }
        } else if (requestCode == requestCodeAttributeVideo) {
            if (resultCode != RESULT_OK) {
                return
            }
            if (resumed) {
                fileAttributeManager.onVideoRecorded()
            } else {
                pendingAttributeVideo = true
            }
        } else if (requestCode == requestCodeSettings) {
            // SettingsActivity reports changes through static flags, which are cleared here once
            // applied. Location changes restart the feature store and reset the projection; map
            // changes reload layers and refresh tiles.
            AppUtils.getMapLayer()?.restoreCameraDelayed()
            if (SettingsActivity.locationSettingsChanged) {
                AppUtils.getMapLayer()?.featureStore?.restart()
                AppUtils.getMapProjection()?.reset()
                SettingsActivity.locationSettingsChanged = false
            }
            if (SettingsActivity.mapSettingsChanged) {
                AppUtils.getMapLayer()?.reloadAll()
                AppUtils.getMapLayer()?.mapCanvas?.refresh()
                SettingsActivity.mapSettingsChanged = false
            }
        }
        else if (requestCode == requestCodeOpenTemplate){

            // Only names ending in .swmt or .swmr are accepted. The chosen document is first
            // copied into the cache folder, and FileCopier receives a file Uri for that copy. A
            // null from copyDocument ends the handling without a message.
            val uri = data?.data ?: return
            val documentFile = DocumentFile.fromSingleUri(this, uri) ?: return
            if (!documentFile.name!!.endsWith(".swmt")
                && !documentFile.name!!.endsWith(".swmr")){
                Toast.makeText(this, "Invalid Template File", Toast.LENGTH_SHORT).show()
                return
            }
            val tempFile = StorageSetup.copyDocument(documentFile, getCacheFolder()) ?: return
            FileCopier.installTemplate(this, Uri.fromFile(tempFile))
            tempFile.deleteOnExit()
            Toast.makeText(this, R.string.template_installed, Toast.LENGTH_SHORT).show()

        }
        else if (requestCode == requestCodeOpenProject){

            // Picks the import path by suffix. For example, survey.swmz goes to
            // importProjectArchive, while survey.swm2 and survey.swmaps go to importProject. The
            // suffix check runs again on the cached copy's name.
            val uri = data?.data ?: return
            val documentFile = DocumentFile.fromSingleUri(this, uri) ?: return
            if (!documentFile.name!!.endsWith(".swm2")
                && !documentFile.name!!.endsWith(".swmz")
                    && !documentFile.name!!.endsWith(".swmaps")){
                Toast.makeText(this, "Invalid Project File", Toast.LENGTH_SHORT).show()
                return
            }
            val tempFile = StorageSetup.copyDocument(documentFile, getCacheFolder()) ?: return

            if (tempFile.name.endsWith(".swmz"))
            FileCopier.importProjectArchive(this, Uri.fromFile(tempFile))
            else  if (tempFile.name.endsWith(".swm2"))
                FileCopier.importProject(this, Uri.fromFile(tempFile))
            else  if (tempFile.name.endsWith(".swmaps"))
                FileCopier.importProject(this, Uri.fromFile(tempFile))

            tempFile.deleteOnExit()
        }


        // Called for every request code, including the ones handled above and the code 100 used
        // for the sanitary inspection and water quality lists.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back first closes an open sidebar. Otherwise two presses within 2000 ms exit, and the camera
     * is saved first. For example, a press at 0 s shows the toast, and a press at 1.5 s exits; a
     * second press at 2.5 s would instead show the toast again.
     */
    override fun onBackPressed() {
        if (currentFragment != null) {
            onMinimize()
            return
        }
        if (exitPending) {
            AppUtils.getMapLayer()?.saveCamera()
            super.onBackPressed()
            return
        }
        exitPending = true
        Toast.makeText(this,
            getString(R.string.press_again_to_exit),
            Toast.LENGTH_SHORT)
            .show()
        Handler().postDelayed({ exitPending = false }, 2000)
    }

    /**
     * The order here matters. DrawMenuController and MapProjection go into AppUtils before
     * onNewIntent and initMapView run, because those methods, and initializeMap after them, reach
     * the controllers through AppUtils.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleHelper = Settings(this)
        // A launch with the boolean extra "crash" set only shows a long toast. Nothing else
        // changes.
        if (intent!!.getBooleanExtra("crash", false)){
            Toast.makeText(this, "App restarted after crash", Toast.LENGTH_LONG).show()
        }
        // initMapView calls requestStoragePermissions again and uses its result to decide whether
        // to run initializeMap right away.
        requestStoragePermissions(this)
        setContentView(R.layout.activity_maps)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.mipmap.ic_launcher)
        toolbar.title = getString(R.string.app_name)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_overflow)
        // Tapping the navigation icon opens the left drawer, whose frame is R.id.left_drawer.
        toolbar.setNavigationOnClickListener { v -> findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<FrameLayout>(R.id.left_drawer)) }
        val navigation = findViewById<NavigationView>(R.id.navigationView)
        navigation.setNavigationItemSelectedListener(this)
        setSupportActionBar(toolbar)

        // BETA and EVALUATION editions show the expiry date in evaluationLabel, formatted by
        // UnitFormatter. Every other edition hides the label.
        when(App.edition){
            AppEdition.BETA->{
                val expiry = findViewById<TextView>(R.id.evaluationLabel)
                expiry.visibility = View.VISIBLE
                expiry.text = "BETA version. Expires on " + UnitFormatter.formatDate(App.expiryDate())
            }
            AppEdition.EVALUATION->{
                val expiry = findViewById<TextView>(R.id.evaluationLabel)
                expiry.visibility = View.VISIBLE
                expiry.text = "For Evaluation Only. Expires on " + UnitFormatter.formatDate(App.expiryDate())
            }
            else->{
                val expiry = findViewById<TextView>(R.id.evaluationLabel)
                        expiry.setVisibility(View.GONE)
            }

        }
        findViewById<ImageButton>(R.id.searchButton).setOnClickListener { v -> onSearchRequested() }
        findViewById<ImageButton>(R.id.centerOnGpsButton).setOnClickListener {v -> AppUtils.getMapLayer()?.centerOnGps() }
        findViewById<ImageButton>(R.id.zoomExtentButton).setOnClickListener { v -> AppUtils.getMapLayer()?.zoomToExtent() }
        findViewById<ImageButton>(R.id.zoomInButton).setOnClickListener { v -> AppUtils.getMapLayer()?.zoomIn() }
        findViewById<ImageButton>(R.id.zoomOutButton).setOnClickListener { v -> AppUtils.getMapLayer()?.zoomOut() }

        // ProjectDb keeps one listener. onPostResume assigns it again, so after each resume it
        // calls updateProjectUi on this activity.
        ProjectDb.projectOpenedListener = { _ ->
            updateProjectUi()
        }

        val fabMenu = findViewById<FloatingActionMenu>(R.id.draw_menu)
        fabMenu.setOnMenuToggleListener { isOpen -> onFabMenuToggled(isOpen) }
        val btnAdd = findViewById<FloatingActionButton>(R.id.draw_menu_add)
        val btnLayer = findViewById<FloatingActionButton>(R.id.draw_menu_layer)
        val btnRecord = findViewById<FloatingActionButton>(R.id.draw_menu_item)
        val btnDelete = findViewById<FloatingActionButton>(R.id.draw_menu_delete)
        val btnSnap = findViewById<FloatingActionButton>(R.id.draw_menu_snap)
        val btnRecGps = findViewById<FloatingActionButton>(R.id.draw_menu_rec_gps)
        val btnUndo = findViewById<ImageButton>(R.id.btnUndo)
        val btnPhotoAdd = findViewById<ImageButton>(R.id.btnDrawPhoto)
        // Stored in AppUtils as the map view. getMapView() later finds it when drawing is reset,
        // photo mode is toggled and the photo button is clicked.
        AppUtils.setMapView(DrawMenuController(
            this, fabMenu, btnAdd, btnLayer, btnRecord, btnDelete,
            btnSnap, btnRecGps, btnUndo, btnPhotoAdd
        ))
        val btnMeasLen = findViewById<ImageButton>(R.id.btnMeasureLength)
        val btnMeasArea = findViewById<ImageButton>(R.id.btnMeasureArea)
        val lblMeasure = findViewById<TextView>(R.id.lblMeasure)
        AppUtils.setMapProjection(MapProjection(btnMeasLen, btnMeasArea, lblMeasure))

        // The photo button works as a toggle. In ADD_PHOTO mode it returns to NONE; otherwise it
        // takes a map photo.
        btnPhotoAdd.setOnClickListener { onPhotoButtonClick(this, it) }
        val attribution = findViewById<TextView>(R.id.lblOsmAttribution)
        attribution.movementMethod = LinkMovementMethod.getInstance()
        // The launching intent goes through the same handling as later ones. Recorder and GPS
        // extras set the flags that onPostResume reads, and a viewed file is imported on first
        // start.
        onNewIntent(intent)
        initMapView()
    }

    /**
     * Always returns false. NavigationView therefore never marks the chosen item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()

        when (item.itemId) {
            R.id.nav_about->{
                AboutDialogFragment().show(supportFragmentManager, null)
            }
            // The Bluetooth GNSS panel opens unless one of these holds: the device has no
            // Bluetooth adapter, a GnssConnectionFragment with isConnectedUi true is already
            // showing, or a SerialDriver connection is active. The Factory.create argument is true
            // here and false in the USB branch, which matches onPostResume passing true for a
            // BluetoothDeviceBase connection.
            R.id.nav_bt_ext_gps->{
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Toast.makeText(this, getString(R.string.no_bt_adapter), Toast.LENGTH_SHORT).show()
                    return false
                }
                val fragment = currentFragment?.get()
                if (fragment is GnssConnectionFragment){
                    if (fragment.isConnectedUi){ return false }
                }

                val gnss = GnssConnectionService.gnssReceiver
                val connection = gnss?.connection
                if (connection is SerialDriver && GnssConnectionService.isConnected) {
                    Toast.makeText(this, getString(R.string.usb_gps_is_connected), Toast.LENGTH_SHORT).show()
                    return false
                }
                showSidebarFragment(GnssConnectionFragment.Factory.create(true))
            }
            R.id.nav_compass->{
                showSidebarFragment(CompassFragment())
            }
            R.id.nav_export -> {
                showExportOptions()
            }
            R.id.nav_gps_ntrip->{
                // NTRIP opens only when the current receiver's model reports ntripCapable, and the
                // SSAGE panel only when the model name is "SSAGE". onPostResume hides both menu
                // items otherwise.
                if (currentFragment?.get() !is NtripFragment) {
                    val session = GnssConnectionService.gnssReceiver
                    val connection = session?.model
                    if(connection?.ntripCapable == true)
                        showSidebarFragment(NtripFragment())}
            }
            R.id.nav_gps_skyplot->{
                if (currentFragment?.get() !is SkyplotFragment)
                    showSidebarFragment(SkyplotFragment())
            }
            R.id.nav_gps_ssage->{
                if (currentFragment?.get() !is GnssFragment) {
                    val session = GnssConnectionService.gnssReceiver
                    val connection = session?.model
                    if (connection?.name == "SSAGE")
                        showSidebarFragment(GnssFragment()) }
            }
            R.id.nav_gps_status->{
                if (currentFragment?.get() !is GnssStatusFragment)
                    showSidebarFragment(GnssStatusFragment())
            }
            R.id.nav_layers->{
                if (currentFragment?.get() !is GroupedLayerSidebarFragment)
                    showSidebarFragment(GroupedLayerSidebarFragment())
            }
            R.id.nav_project->{
                if (currentFragment?.get() !is ProjectSidebarFragment)
                    showSidebarFragment(ProjectSidebarFragment())
            }
            R.id.nav_project_attributes->{
                if (currentFragment?.get() !is ProjectAttributeFragment)
                    showSidebarFragment(ProjectAttributeFragment())
            }
            R.id.nav_sanitary_inspection->{
                if (ProjectDb.current != null) {
                    // Both list activities are started with request code 100, which has no branch
                    // of its own in onActivityResult.
                    startActivityForResult(Intent(this,SanitaryInspectionListActivity::class.java),100)
                }
            }
            R.id.nav_search->{
                onSearchRequested()
            }
            R.id.nav_settings->{
                // Saves the camera before SettingsActivity starts. The requestCodeSettings branch
                // of onActivityResult schedules its restore.
                AppUtils.getMapLayer()!!.saveCamera()
                startActivityForResult(
                    Intent(this, SettingsActivity::class.java),
                    requestCodeSettings
                )
            }
            R.id.nav_share -> {
                showShareOptions()
            }
            R.id.nav_upload -> {
                uploadProject()
            }
            // Mirrors the Bluetooth branch, with the isConnectedUi test inverted. The panel opens
            // unless a Bluetooth connection is active.
            R.id.nav_usb_ext_gps->{
                val fragment = currentFragment?.get()
                if (fragment is GnssConnectionFragment){
                    if (!fragment.isConnectedUi){ return false }
                }

                val gnss = GnssConnectionService.gnssReceiver
                val connection = gnss?.connection
                if (connection is BluetoothDeviceBase && GnssConnectionService.isConnected) {
                    Toast.makeText(this, getString(R.string.bluetooth_gps_is_connected), Toast.LENGTH_SHORT).show()
                    return false
                }
                showSidebarFragment(GnssConnectionFragment.Factory.create(false))
            }
            R.id.nav_water_quality->{
                if (ProjectDb.current != null) {
                    startActivityForResult(Intent(this,WaterQualityListActivity::class.java),100)
                }
            }
            R.id.nav_zoom_extent->{
                AppUtils.getMapLayer()?.zoomToExtent()
            }
        }
        return false
    }

    /**
     * Each of the TrackRecorder, FeatureRecorder and ExternalGPS keys sets its flag by its
     * presence, and the key is then removed from the intent so the request is acted on only once.
     * An intent with any extras assigns all three flags, so one that lacks a key resets that flag
     * to false.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val extras = intent.extras
        if (extras != null) {
            trackRecorderRequested = extras.containsKey("TrackRecorder")
            if (trackRecorderRequested) {
                intent.removeExtra("TrackRecorder")
            }

            featureRecorderRequested = extras.containsKey("FeatureRecorder")
            if (featureRecorderRequested) {
                intent.removeExtra("FeatureRecorder")
            }

            externalGpsRequested = extras.containsKey("ExternalGPS")
            if (externalGpsRequested) {
                intent.removeExtra("ExternalGPS")
            }
            // A null extra becomes "". newProjectPending is set only once startup has finished;
            // before that, initializeMap uses projectName directly.
            if (intent.hasExtra("projectName")) {
                projectName = intent.getStringExtra("projectName") ?: ""
                // a running map screen opens the project handed to it (e.g. by NewProjectActivity)
                newProjectPending = startupDone && projectName.isNotBlank()
            }
        }
        Log.e("NEW INTENT", "")
        val action = intent.action
        if (intent.data != null) {

            val uri = intent.data

            // ACTION_VIEW picks the import by the URI's suffix: .swm2 imports a project, .swmt or
            // .swmr installs a template, and .swmz imports an archive. Any other suffix is
            // ignored.
            if (Intent.ACTION_VIEW == action) {
                if (uri!!.toString().endsWith(".swm2")) {
                    FileCopier.importProject(this, uri)
                } else if (uri.toString().endsWith(".swmt")) {
                    FileCopier.installTemplate(this, uri)
                }else if (uri.toString().endsWith(".swmr")) {
                    FileCopier.installTemplate(this, uri)
                }else if (uri.toString().endsWith(".swmz")) {
                    FileCopier.importProjectArchive(this, uri)
                }
            } else if (Intent.ACTION_SEARCH == action) {
                // The search data is split on "||", and Kotlin's split treats that string
                // literally, not as a regex. Fewer than two parts stops the handling. For example,
                // "PHOTO||abc" moves the camera to the photo whose uuid is abc, if it has a map
                // marker.
                val queryData = intent.dataString ?: return
                val parts = queryData.split("||")
                if (parts.size < 2){ return }

                when (parts[0]) {
                    "PHOTO"->{
                        val mapCt = Photo.findByUuid(parts[1])?.mapMarker
                        if (mapCt != null) AppUtils.getMapLayer()!!.applyCameraUpdate(mapCt)
                    }
                    "GEO"->{
                        // Two values are read as latitude and longitude, and the camera moves
                        // there at zoom 18. For example, "GEO||27.7,85.3" goes to LatLng(27.7,
                        // 85.3). Four values are read as longitude, latitude, longitude, latitude.
                        // For example, "GEO||85.2,27.6,85.4,27.8" gives BoundingBox(LatLng(27.6,
                        // 85.2), LatLng(27.8, 85.4)), fitted with padding 30.
                        val coords = parts[1].split(",")
                        if(coords.size==2){
                            AppUtils.getMapLayer()!!
                                    .moveCamera(
                                            LatLng(coords[0].toDouble(),coords[1].toDouble()), 18.0f
                                    )
                        } else if (coords.size==4){
                                val bbox = BoundingBox(
                                        LatLng(coords[1].toDouble(), coords[0].toDouble())
                                        , LatLng(coords[3].toDouble(), coords[2].toDouble())
                                )
                                val cpos = MapMarker.fromBounds(bbox, 30)
                                AppUtils.getMapLayer()!!.applyCameraUpdate(cpos)
                            }
                    }
                    "TRACK"->{
                        val track = MediaCounter.find(parts[1])?.mapMarker
                        if (track != null) AppUtils.getMapLayer()!!.applyCameraUpdate(track)
                    }
                    "VL"->{
                        // Builds the prefix "VL||layer||project||feature" and collects the saved
                        // markers, polylines and polygons whose tag starts with it. The camera
                        // goes to the first polygon if there is one, otherwise the first polyline,
                        // otherwise the first marker.
                        val layerId = parts[1]
                        val projectId = parts[2]
                        val featureId = Integer.parseInt(parts[3])
                        val titleFeat = "VL||$layerId||$projectId||$featureId"
                        val selectedMarker = ArrayList<MarkerOverlay>()
                        for (m in AppUtils.getMapLayer()!!.savedMarkers) {
                            if (m.tag.startsWith(titleFeat)) {
                                selectedMarker.add(m)
                            }
                        }

                        val selectedPolyline = ArrayList<PolylineOverlay>()
                        for (line in AppUtils.getMapLayer()!!.savedPolylines) {
                            if (line.tag.startsWith(titleFeat)) {
                                selectedPolyline.add(line)
                            }
                        }

                        val polyInc = ArrayList<PolygonOverlay>()
                        for (poly in AppUtils.getMapLayer()!!.savedPolygons) {
                            if (poly.tag.startsWith(titleFeat)) {
                                polyInc.add(poly)
                            }
                        }

                        if (polyInc.size > 0) {
                            AppUtils.getMapLayer()!!.applyCameraUpdate(polyInc[0].mapMarker)
                        } else if (selectedPolyline.size > 0) {
                            AppUtils.getMapLayer()!!.applyCameraUpdate(selectedPolyline[0].mapMarker)
                        }
                        else if (selectedMarker.size > 0) {
                            AppUtils.getMapLayer()!!.applyCameraUpdate(selectedMarker[0].mapMarker)
                        }
                    }
                    "FEATURE"->{
                        // Looks the feature up by the id in parts[1]. The camera moves only when
                        // the feature exists and has a map marker.
                        val f = Feature.findById(parts[1])
                        val mapC = f?.mapMarker
                        if (mapC != null) AppUtils.getMapLayer()!!.applyCameraUpdate(mapC)
                        }
                    }
            }

        }
    }

    /**
     * Every branch falls through to super's result, so no branch reports the item as consumed on
     * its own.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home->{
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                val leftDrawer = findViewById<FrameLayout>(R.id.left_drawer)
                drawer.toggleDrawer(leftDrawer)
            }
            R.id.action_take_photo -> {
                AppUtils.getMapView()?.togglePhotoMode()
            }
            R.id.action_record_feature -> {
                showRecordFeatureDialog()
            }
            R.id.action_record_track -> {
                startTrackRecording()
            }
            R.id.action_project -> {
                if (currentFragment?.get() !is ProjectSidebarFragment)
                    showSidebarFragment(ProjectSidebarFragment())
            }
            R.id.action_layers -> {
                if (currentFragment?.get() !is GroupedLayerSidebarFragment)
                   showSidebarFragment(GroupedLayerSidebarFragment())
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Clearing resumed here makes capture results that arrive before the next onPostResume go into
     * the pending flags.
     */
    public override fun onPause() {
        AppUtils.getMapLayer()?.saveCamera()
        resumed = false
        super.onPause()
    }

    /**
     * onPostResume runs after the fragments have resumed, so the sidebar transactions and dialogs
     * started here come after state restoration. The project listener is reattached before the
     * isFinishing check.
     */
    override fun onPostResume() {
        super.onPostResume()
        resumed = true
        ProjectDb.projectOpenedListener = { _ ->
            updateProjectUi()
        }
        if (isFinishing) {
            return
        }
        if (startupDone) {
            // Opens the project named by the last intent, then calls the one-shot
            // ProjectDb.newProjectCallback and clears it.
            if (newProjectPending) {
                newProjectPending = false
                ProjectDb.openProject(projectName)
                ProjectDb.newProjectCallback?.invoke()
                ProjectDb.newProjectCallback = null
            }
            if (pendingMapPhoto) {
                fileAttributeManager.showPhotoSavedDialog(supportFragmentManager)
                pendingMapPhoto = false
            }
            if (pendingAttributePhoto) {
                fileAttributeManager.onPhotoCaptured()
                pendingAttributePhoto = false
            }
            if (pendingAttributeVideo) {
                fileAttributeManager.onVideoRecorded()
                pendingAttributeVideo = false
            }
        }
        // Only one launch request is acted on per resume, in this priority: external GPS, then the
        // track recorder, then the feature recorder. All three flags are cleared afterwards. The
        // external GPS branch dereferences gnssReceiver with !!, so that request needs a receiver
        // to exist.
        if (externalGpsRequested) {
            val session = GnssConnectionService.gnssReceiver!!
            showSidebarFragment(GnssConnectionFragment.Factory.create(session.connection is BluetoothDeviceBase))
        }
        else if (trackRecorderRequested) {
            startTrackRecording()
        }
        else if (featureRecorderRequested) {
            showRecordFeatureDialog()
        }
        externalGpsRequested = false
        trackRecorderRequested = false
        featureRecorderRequested = false
        // The NTRIP and SSAGE drawer items follow the current receiver model. With no session,
        // both are hidden.
        val session = GnssConnectionService.gnssReceiver
        var ntrip = false
        if (session?.model?.ntripCapable == true) { ntrip = true }
        var ssage = false
        if (session?.model?.name == "SSAGE") { ssage = true }
         if (App.edition == AppEdition.EVALUATION) {
            findViewById<NavigationView>(R.id.navigationView)?.menu?.findItem(R.id.nav_gps_ntrip)?.isVisible = ntrip
            findViewById<NavigationView>(R.id.navigationView)?.menu?.findItem(R.id.nav_gps_ssage)?.isVisible = ssage
        } else {
            findViewById<NavigationView>(R.id.navigationView)?.menu?.findItem(R.id.nav_gps_ntrip)?.isVisible = ntrip
            findViewById<NavigationView>(R.id.navigationView)?.menu?.findItem(R.id.nav_gps_ssage)?.isVisible = ssage
        }
    }

    /**
     * For code 5000, each denied permission shows a non-cancelable dialog: Retry requests the
     * permissions again and Exit finishes the activity. initializeMap runs only when nothing was
     * denied and the arrays are not empty; Android returns empty arrays when the request is
     * interrupted. For example, one denial out of two permissions shows one dialog and skips
     * initialization.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5000) {
            var deniedCount = 0
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedCount += 1
                    val dialog = ConfirmDialog.Factory.createWithText(getString(R.string.app_name),
                        getString(R.string.permission_error_message),
                        getString(R.string.retry), getString(R.string.exit))
                    dialog.setCancelable(false)
                    dialog.setPositiveCondition {
                        requestStoragePermissions(this)
                        true
                    }
                    dialog.setNegativeCondition {
                        this.finish()
                        true
                    }
                    dialog.show(supportFragmentManager, "")
                }
            }
            if (deniedCount == 0 && permissions.isNotEmpty()) {
                initializeMap()
            }
        } else if (requestCode == 5001 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            fileAttributeManager.onAudioPermissionGranted()
        }
    }

    /**
     * Reads back the keys written in onSaveInstanceState, and the key strings must match exactly.
     * A missing key yields "".
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

        super.onRestoreInstanceState(savedInstanceState)
        projectName = savedInstanceState.getString("ProjectName", "")
        fileAttributeManager.lastFileName = (
            savedInstanceState.getString("fileAttributeManager.lastFile", "")
        )
        fileAttributeManager.layerId = (
            savedInstanceState.getString("fileAttributeManager.featureTag", "")
        )
        fileAttributeManager.featureId = (
            savedInstanceState.getString("fileAttributeManager.featureID", "")
        )
        fileAttributeManager.previousFileName = (
            savedInstanceState.getString("fileAttributeManager.oldFileName", "")
        )
        fileAttributeManager.attributeId = (
            savedInstanceState.getString("fileAttributeManager.attributeFieldID", "")
        )
    }

    /**
     * super is not called. As a result, the framework's view hierarchy and fragment state are not
     * written to this bundle; only the keys below are.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        AppUtils.getMapLayer()?.saveCamera()
        outState.putString("fileAttributeManager.lastFile", fileAttributeManager.lastFileName)
        outState.putString("fileAttributeManager.featureTag", fileAttributeManager.layerId)
        outState.putString("fileAttributeManager.featureID", fileAttributeManager.featureId)
        outState.putString("fileAttributeManager.oldFileName", fileAttributeManager.previousFileName)
        outState.putString("fileAttributeManager.attributeFieldID", fileAttributeManager.attributeId)
        val projectTitle = ProjectDb.current?.projectName ?: ""
        outState.putString("ProjectName", projectTitle)
    }

    /**
     * Set once onStop has unregistered gpsProviderReceiver and stopped the heading sensor, so
     * onStart starts both again.
     */
    private var providerWatchStopped = false

    /**
     * Registers again only after onStop has unregistered. On the first start, registration is left
     * to initializeMap.
     */
    override fun onStart() {
        super.onStart()
        if (providerWatchStopped) {
            registerReceiver(gpsProviderReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            HeadingSensorHolder.instance.start()
            providerWatchStopped = false
        }
    }

    /**
     * unregisterReceiver throws if initializeMap never registered the receiver, for example while
     * storage permission is still pending. The catch then leaves providerWatchStopped false, so
     * onStart does not register it either.
     */
    override fun onStop() {

        AppUtils.getMapLayer()?.saveCamera()
        try
        {
            unregisterReceiver(gpsProviderReceiver)
            HeadingSensorHolder.instance.stop()
            providerWatchStopped = true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        super.onStop()
    }

    /**
     * One GpsProviderReceiver instance is kept for the life of the activity, so the register and
     * unregister calls always refer to the same object.
     */
    private val gpsProviderReceiver: BroadcastReceiver = GpsProviderReceiver()

    /**
     * Tries the normal show() first. If that throws, for example after the state has been saved,
     * the dialog is added in a transaction committed with commitAllowingStateLoss.
     */
    fun showDialogSafely(fragmentManager: FragmentManager, dialogFragment: DialogFragment, tag: String) {
        try {
            dialogFragment.show(fragmentManager, tag)
        } catch (e: Exception) {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(dialogFragment, tag)
            transaction.commitAllowingStateLoss()
        }

    }

    /**
     * Besides panels that call it through PanelListener, back presses and a refused Bluetooth
     * enable also use this to close the sidebar.
     */
    override fun onMinimize() {
        removeSidebarFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mainmenu, menu)
        return true
    }

    /**
     * These codes, like 5000, 1 to 3, 100, 2601 and 2602, must stay distinct so that
     * onActivityResult sends each result to the right branch.
     */
    private val requestCodeBluetooth = 1498
    private val requestCodeSettings = 640
    /**
     * Request codes 1, 2 and 3. Each must stay distinct from the other codes
     * handled in onActivityResult.
     */
    val requestCodeMapPhoto = 1
    val requestCodeAttributePhoto = 2
    val requestCodeAttributeVideo = 3
    /**
     * Written only by onNewIntent and onRestoreInstanceState. initializeMap and onPostResume read
     * it when opening a project.
     */
    var projectName: String = ""
        private set
    private var lifecycleHelper: Settings? = null
    private var trackRecorderRequested = false
    private var featureRecorderRequested = false
    private var externalGpsRequested = false

    /**
     * Set by updateProjectUi when no map controller exists yet. initMapView reads it after
     * creating one.
     */
    private var pendingProjectRefresh = false

    /**
     * The DrawerHelper instance is not kept; only its construction with this activity happens
     * here.
     */
    fun initDrawerHelper() {
        DrawerHelper(this)
    }

    /**
     * Request codes for the project and template document results handled in onActivityResult.
     */
    private val requestCodeOpenProject = 2601
    private val requestCodeOpenTemplate = 2602

    /**
     * The login check's callback is switched to the UI thread before any dialog is shown. Without
     * a saved login, a LoginDialogFragment opens with a LoginResultListener. With one, a confirm
     * dialog opens whose positive action is UploadCallback.
     */
    fun uploadProject() {
        LoginService.loginSavedAsync { isLoggedIn -> runOnUiThread {
            if (!isLoggedIn) {
                val loginDialog = LoginDialogFragment()
                loginDialog.listener = LoginResultListener(this)
                loginDialog.show(supportFragmentManager, "")
            } else {
                val dlgConfirm = ConfirmDialog.Factory.createWithText("Upload", "Upload data to server?", "Yes", "No", true)
                dlgConfirm.setPositiveCondition(UploadCallback(this))
                dlgConfirm.show(supportFragmentManager, "")
            }
        } }
    }

    /**
     * A sidebar asks the map screen to show something; "FEATURE||<layer>||<uuid>" opens that
     * feature's info.
     */
    fun onMapEvent(event: MapEvents) {
        // Tags that do not start with "FEATURE" are ignored.
        if (event.tag.startsWith("FEATURE")) {
            showSidebarFragment(PointInfoFragment.newInstance(event.tag))
        }
    }

    companion object {

        private fun onFabMenuToggled(isOpen: Boolean) {}

        /**
         * In ADD_PHOTO mode a tap leaves that mode. In any other mode it takes a map photo, which
         * needs an open project.
         */
        private fun onPhotoButtonClick(activity: MapsActivity, view: View) {
            if (AppUtils.getMapView()?.mode == DrawMenuController.DrawMode.ADD_PHOTO) {
                AppUtils.getMapView()?.setMode(DrawMenuController.DrawMode.NONE)
            } else {
                activity.takeMapPhoto()
            }
        }
    }
}
