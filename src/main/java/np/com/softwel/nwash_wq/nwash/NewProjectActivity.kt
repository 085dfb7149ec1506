/*
 * Lets the user pick a province, district and municipality from cascading spinners, then open a
 * project in MapsActivity: either a downloaded water-quality project or a tube-well project copied
 * from a bundled template. Selections flow from province to district to municipality to project.
 * The first three lists come from the cached `store`, while projects are re-read from `repository`
 * on every refresh. Two AsyncTasks log in again with saved credentials on a background thread and
 * sync data into `repository`. On success they call back into the activity through a weak
 * reference to rebuild the lists. setupViews runs only once storage permissions are granted,
 * either from onCreate or from the permission result.
 */
package np.com.softwel.nwash_wq.nwash

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

import dialogs.ConfirmDialog
import app.localdb.CodeName
import app.localdb.LocalDataCache
import app.localdb.LoginDialogFragment
import app.localdb.LoginResult
import app.localdb.LoginService
import app.localdb.AreaInfo as Municipality
import app.localdb.MunicipalityInfo as NwashProject
import app.localdb.ProjectDatabaseHelper
import app.localdb.ProjectDownloader
import app.localdb.Region
import app.localdb.setMunicipalityCode
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.StorageSetup
import app.storage.ViewIds
import app.storage.getProjectsFolder
import app.storage.requestStoragePermissions

import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

class NewProjectActivity : AppCompatActivity()
{
	/**
	 * Replaced by a new helper in setupViews; the sync tasks reach it through their activity
	 * reference and write synced data into it.
	 */
	var repository = ProjectDatabaseHelper(this)
		private set
	/**
	 * Region lists from the last reloadRegions call; refreshRegions and refreshSubRegions read
	 * from it, but refreshProjects does not.
	 */
	private var store = LocalDataCache()
	/**
	 * Starts a code sync only when both a saved email and a saved password are non-empty;
	 * otherwise it just shows a toast and nothing is synced.
	 */
	private fun startSync()
	{
		val syncer = LoginSyncTask(this)
		val email = LoginService.getSavedEmail()
		val password = LoginService.getSavedPassword()
		if (email != "" && password != "")
			syncer.execute(email, password)
		else
		{
			Toast.makeText(this, "Please log in first.", Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; it closes neither stream, so the caller
	 * owns closing both.
	 */
	private fun copyStream(ins: InputStream, os: OutputStream)
	{
		val buffer = ByteArray(1024)
		var length: Int
		while (ins.read(buffer).also { length = it } != -1)
			os.write(buffer, 0, length)
	}

	/**
	 * Requires a logged-in user, where a user id of -1 means none. Water quality mode loads the
	 * selected project and tube wells mode loads the template; with neither radio checked nothing
	 * happens.
	 */
	private fun onCreateClick(activity: NewProjectActivity, view: View)
	{
		if (LoginService.getUserId() == -1)
		{
			Toast.makeText(activity, "User not logged in", Toast.LENGTH_SHORT).show()
			return
		}
		if (activity.findViewById<RadioButton>(ViewIds.rbWaterQuality).isChecked) activity.loadSelectedProject() else if (activity.findViewById<RadioButton>(
				ViewIds.rbTubeWells
			).isChecked
		) activity.loadTemplateProject()
	}

	private fun onTubeWellsRadio(activity: NewProjectActivity, view: View)
	{
		activity.hideSubPanel()
	}

	private fun onWaterQualityRadio(activity: NewProjectActivity, view: View)
	{
		activity.showSubPanel()
	}

	private fun onSyncProjectsClick(activity: NewProjectActivity, view: View)
	{
		// Syncs projects only for the municipality selected at the moment of the click. With no
		// municipality listed yet (no code sync so far) there is nothing to sync.
		val municipality = activity.findViewById<Spinner>(ViewIds.spMunicipality).selectedItem as? Municipality
			?: return
		val syncer = NewProjectActivity.ProjectSyncTask(activity)
		syncer.execute(municipality.code)
	}

	/**
	 * Asked when the project file already exists. For example, municipality code "123" in tube
	 * wells mode gives "123_tw.swm2". Continue opens the existing file; Download deletes it and
	 * loads again.
	 */
	private fun showLoadDialog()
	{
		val projectName = buildProjectName()
		val fileName = "$projectName.swm2"
		val builder = AlertDialog.Builder(this)
		builder.setTitle("Load Project")
		builder.setMessage("A previously loaded project exists. Would you like to continue or download again?")
		builder.setPositiveButton(
			"Continue"
		) { dialog, which -> onContinueLoad(this, projectName, dialog, which) }
		builder.setNegativeButton(
			"Download"
		) { dialog, which -> onDownloadLoad(fileName, this, dialog, which) }
		builder.show()
	}

	/**
	 * Opens the already-present project file without downloading or copying anything.
	 */
	private fun onContinueLoad(
		activity: NewProjectActivity,
		projectName: String,
		dialog: DialogInterface,
		which: Int
	)
	{
		// In tube wells mode the municipality code currently selected is written into the project
		// database again before opening, so the file carries the current selection.
		if (activity.findViewById<RadioButton>(ViewIds.rbTubeWells).isChecked)
		{
			val project = ProjectDb(projectName)
			project.setMunicipalityCode(
				(activity.findViewById<Spinner>(ViewIds.spMunicipality).selectedItem as Municipality)
			.code
			)
			project.close()
		}
		// MapsActivity finds the project through the "projectName" extra, which is the name
		// without the .swm2 extension.
		val mainIntent = Intent(
			App.AppContext, MapsActivity::class.java
		)
		mainIntent.putExtra("projectName", projectName)
		activity.startActivity(mainIntent)
	}

	/**
	 * Deleting first matters: loadSelectedProject and loadTemplateProject only download or copy
	 * when the file is absent, and would otherwise reopen this dialog.
	 */
	private fun onDownloadLoad(
		projectFileName: String,
		activity: NewProjectActivity,
		dialog: DialogInterface,
		which: Int
	)
	{
		val pf = File(getProjectsFolder(), projectFileName)
		pf.delete()
		if (activity.findViewById<RadioButton>(ViewIds.rbWaterQuality).isChecked) activity.loadSelectedProject() else if (activity.findViewById<RadioButton>(
				ViewIds.rbTubeWells
			).isChecked
		) activity.loadTemplateProject()
	}

	/**
	 * Rebuilds the district list for the selected province and then cascades down to
	 * municipalities and projects.
	 */
	fun refreshRegions()
	{
		val selectedProvince = findViewById<Spinner>(ViewIds.spProvince)
	.selectedItem as? CodeName
		// With no province selected, "00" is used as the province code.
		val provinceCode =
		    selectedProvince?.code ?: "00"
		val districts = store.districtsForProvince(provinceCode)
		val adapter = ArrayAdapter(
			this,
			android.R.layout.simple_spinner_dropdown_item, districts
		)
		findViewById<Spinner>(ViewIds.spDistrict).adapter = adapter
		refreshSubRegions()
	}

	/**
	 * Rebuilds the municipality list for the selected district and then refreshes projects; "00"
	 * stands in when no district is selected.
	 */
	fun refreshSubRegions()
	{
		val selectedRegion = findViewById<Spinner>(ViewIds.spDistrict)
	.selectedItem as? Region
		val regionCode = selectedRegion?.code ?: "00"
		val munis = store.municipalitiesForDistrict(regionCode)
		val adapter = ArrayAdapter(
			this,
			android.R.layout.simple_spinner_dropdown_item, munis
		)
		findViewById<Spinner>(ViewIds.spMunicipality).adapter = adapter
		refreshProjects()
	}

	/**
	 * Reads all local data from the repository on every call rather than using `store`, so
	 * projects written by ProjectSyncTask show up here.
	 */
	fun refreshProjects()
	{
		val localData = repository.loadAllLocalData()
		val selectedMunicipality = findViewById<Spinner>(ViewIds.spMunicipality)
	.selectedItem as? Municipality
		val municipalityCode = selectedMunicipality?.code ?: "00"
		val projects = localData.projectsForMunicipality(municipalityCode)
		val adapter = ArrayAdapter(
			this,
			android.R.layout.simple_spinner_dropdown_item, projects
		)
		findViewById<Spinner>(ViewIds.spProject).adapter = adapter
		// Load is enabled only when the chosen municipality has at least one project.
		findViewById<Button>(ViewIds.btnLoad).isEnabled = projects.size > 0
	}

	/**
	 * Replaces `store` with fresh data from the repository and rebuilds the whole cascade starting
	 * from provinces; it runs at setup and after a successful code sync.
	 */
	fun reloadRegions()
	{
		store = repository.loadAllLocalData()
		val provinces = ArrayAdapter(
			this,
			android.R.layout.simple_spinner_dropdown_item, store.provinces
		)
		findViewById<Spinner>(ViewIds.spProvince).adapter = provinces
		refreshRegions()
	}

	/**
	 * The project code plus "_wq" in water quality mode, or the municipality code plus "_tw" in
	 * tube wells mode. For example, project "P1" gives "P1_wq". With neither radio checked it
	 * returns an empty string.
	 */
	fun buildProjectName(): String
	{
		if (findViewById<RadioButton>(ViewIds.rbWaterQuality).isChecked)
		{
			val project = findViewById<Spinner>(ViewIds.spProject).selectedItem
			return (project as NwashProject).code + "_wq"
		}
		if (findViewById<RadioButton>(ViewIds.rbTubeWells).isChecked)
		{
			val municipality = findViewById<Spinner>(ViewIds.spMunicipality).selectedItem
			return (municipality as Municipality).code + "_tw"
		}
		return ""
	}

	/**
	 * The order matters: storage is set up and the repository created before reloadRegions fills
	 * the spinners, and showSubPanel reads the project spinner's adapter, so that adapter must
	 * already be set.
	 */
	fun setupViews()
	{
		findViewById<Button>(ViewIds.btnLoad).setOnClickListener { view ->
			onCreateClick(
				this,
				view
			)
		}
		title = "NWASH"
		supportActionBar?.subtitle = "Water Quality"
		StorageSetup.setup(this, EmptyAction)
		repository = ProjectDatabaseHelper(this)
		reloadRegions()
		// Water quality is the starting mode, so the project panel is shown first.
		showSubPanel()
		findViewById<RadioButton>(ViewIds.rbTubeWells).setOnClickListener { view ->
			onTubeWellsRadio(
				this,
				view
			)
		}
		findViewById<RadioButton>(ViewIds.rbWaterQuality).setOnClickListener { view ->
			onWaterQualityRadio(
				this,
				view
			)
		}
		findViewById<Spinner>(ViewIds.spProvince).onItemSelectedListener =
		    object : AdapterView.OnItemSelectedListener
		{
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View?,
				position: Int,
				id: Long
			)
			{
				refreshRegions()
			}

			override fun onNothingSelected(parent: AdapterView<*>?)
			{
			}
		}
		findViewById<Spinner>(ViewIds.spDistrict).onItemSelectedListener =
		    object : AdapterView.OnItemSelectedListener
		{
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View?,
				position: Int,
				id: Long
			)
			{
				refreshSubRegions()
			}

			override fun onNothingSelected(parent: AdapterView<*>?)
			{
			}
		}
		findViewById<Spinner>(ViewIds.spMunicipality).onItemSelectedListener =
		    object : AdapterView.OnItemSelectedListener
		{
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View?,
				position: Int,
				id: Long
			)
			{
				// Tube wells mode needs only a municipality, so Load is enabled directly; water
				// quality mode needs the project list for the new municipality.
				if (findViewById<RadioButton>(ViewIds.rbTubeWells)
				   .isChecked) findViewById<Button>(ViewIds.btnLoad).isEnabled = true
				else refreshProjects()
			}

			override fun onNothingSelected(parent: AdapterView<*>?)
			{
			}
		}
		// "NotSynced" defaults to true, so the first setup starts one automatic sync. The flag is
		// cleared before syncing, so a failed first sync does not run again on its own.
		if (AppUtils.defaultPreferences.getBoolean("NotSynced", true))
		{
			val edit = AppUtils.defaultPreferences.edit()
			edit.putBoolean("NotSynced", false)
			edit.apply()
			startSync()
		}
		findViewById<ImageButton>(ViewIds.btnSyncProjects).setOnClickListener { view ->
			onSyncProjectsClick(
				this,
				view
			)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_new_project)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		// If permissions are not yet granted, setup is deferred to onRequestPermissionsResult.
		if (requestStoragePermissions(this))
			setupViews()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean
	{
		menuInflater.inflate(R.menu.login_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		if (item.itemId == R.id.mnuLogin)
		{
			val dialog: LoginDialogFragment = LoginDialogFragment()
			// A successful login starts a code sync right away.
			dialog.listener = object : LoginDialogFragment.LoginListener { override fun onLoginSuccess(email: String?) = startSync() }
			dialog.show(supportFragmentManager, "")
		} else if (item.itemId == R.id.mnuSync)
			startSync()
		return super.onOptionsItemSelected(item)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Only results for request code 5000 are handled. Each denied permission opens a
		// retry/exit dialog, where retry asks again and exit finishes the activity.
		if (requestCode == 5000)
		{
			var deniedCount = 0
			for (i in permissions.indices)
			{
				if (grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					deniedCount++
					val title = getString(R.string.app_name)
					val msg = getString(R.string.permission_error_message)
					val pos = getString(R.string.retry)
					val neg = getString(R.string.exit)
					val cdf = ConfirmDialog.createWithText(title, msg, pos, neg)
					cdf.setCancelable(false)
					cdf.setPositiveCondition {
						requestStoragePermissions(this@NewProjectActivity)
						true
					}
					cdf.setNegativeCondition {
						finish()
						true
					}
					cdf.show(supportFragmentManager, "")
				}
			}
			// An empty permissions array happens when the request was interrupted, so setup waits
			// rather than running with nothing granted.
			if (deniedCount == 0 && permissions.isNotEmpty())
				setupViews()
		}
	}

	/**
	 * Downloads the selected project only when its .swm2 file is absent; otherwise it lets the
	 * user choose between continuing and downloading again.
	 */
	fun loadSelectedProject()
	{
		val projectFileName = buildProjectName() + ".swm2"
		val pf = File(getProjectsFolder(), projectFileName)
		if (pf.exists()) showLoadDialog()
		else
		{
			val proj: NwashProject =
			    findViewById<Spinner>(ViewIds.spProject).selectedItem as NwashProject
			val downloader = ProjectDownloader(this, proj.code)
			downloader.downloadProject()
		}
	}

	/**
	 * Copies the bundled TubeWells.swm2 asset under the municipality-based name, stamps it with
	 * the selected municipality code, and opens it. If the file already exists it offers continue
	 * or download instead.
	 */
	fun loadTemplateProject()
	{
		val projectName = buildProjectName()
		val fileName = "$projectName.swm2"
		val pf = File(getProjectsFolder(), fileName)
		if (!pf.exists())
		{
			var assetsIns: InputStream? = null
			var fos: OutputStream? = null
			try
			{
				val assets = App.AppContext.assets
				assetsIns = assets.open("TubeWells.swm2")
				fos = FileOutputStream(File(getProjectsFolder(), fileName))
				copyStream(assetsIns, fos)
			} catch (e: Exception)
			{
				e.printStackTrace()
				Toast.makeText(this, "Failed to load template", Toast.LENGTH_SHORT).show()
				// On a copy failure it returns before opening the project; the finally block still
				// closes whichever streams were opened.
				return
			} finally
			{
				if (assetsIns != null) assetsIns.close()
				if (fos != null) fos.close()
			}
			val project = ProjectDb(projectName)
			project.setMunicipalityCode(
				(findViewById<Spinner>(ViewIds.spMunicipality).selectedItem as Municipality)
			.code
			)
			project.close()
			val mainIntent = Intent(
				App.AppContext, MapsActivity::class.java
			)
			mainIntent.putExtra("projectName", projectName)
			startActivity(mainIntent)
		} else showLoadDialog()
	}

	/**
	 * Load is enabled only if the project spinner has items; its adapter must already be set.
	 */
	fun showSubPanel()
	{
		findViewById<ConstraintLayout>(ViewIds.layoutProject).visibility = View.VISIBLE
		findViewById<Button>(ViewIds.btnLoad).isEnabled = findViewById<Spinner>(
			ViewIds.spProject
		).adapter.count > 0
	}

	/**
	 * In tube wells mode Load depends on municipalities existing, not projects.
	 */
	fun hideSubPanel()
	{
		findViewById<ConstraintLayout>(ViewIds.layoutProject).visibility = View.GONE
		findViewById<Button>(ViewIds.btnLoad).isEnabled = findViewById<Spinner>(
			ViewIds.spMunicipality
		).adapter.count > 0
	}

	//UPDATE/SYNC PROCESS
	class LoginSyncTask(ac: NewProjectActivity) :
	AsyncTask<String?, Void?, Boolean>()
	{
		/**
		 * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute on
		 * every outcome that reaches it.
		 */
		private var progressDialog: ProgressDialog = ProgressDialog(ac)
		/**
		 * A weak reference, so the background task does not keep the activity alive; get() can
		 * return null once it is gone.
		 */
		private val activityRef: WeakReference<NewProjectActivity?> = WeakReference(ac)
		private var loggedIn: Boolean = true
		/**
		 * Logs in again with the saved credentials before syncing local bodies into the activity's
		 * repository.
		 */
		override fun doInBackground(vararg login: String?): Boolean
		{
			val result = LoginService.loginSaved()
			if (result !== LoginResult.Ok)
			{
				// Read in onPostExecute to choose the "not logged in" message over the generic
				// failure message.
				loggedIn = false
				return false
			}
			if (!isCancelled)
			{
				val activity = activityRef.get()
				return activity!!.repository.syncLocalBodies()
			}
			return false
		}

		override fun onPostExecute(result: Boolean?)
		{
			progressDialog.dismiss()
			// Branch order: success reloads all region lists, cancellation is silent, then login
			// failure, then generic failure.
			if (result!!)
			{
				Toast.makeText(activityRef.get(), "Sync Completed", Toast.LENGTH_SHORT)
			.show()
				val activity = activityRef.get()
				activity!!.reloadRegions()
			} else if (isCancelled)
			{

				// nothing to report

			} else if (!loggedIn)
				Toast.makeText(activityRef.get(), "User not logged in!", Toast.LENGTH_SHORT)
			.show() else
				Toast.makeText(activityRef.get(), "Sync Failed", Toast.LENGTH_SHORT).show()
		}

		override fun onPreExecute()
		{
			progressDialog.setTitle("Sync")
			progressDialog.setMessage("Downloading Project Codes...")
			progressDialog.show()
		}

	}

	class ProjectSyncTask(ac: NewProjectActivity) :
	AsyncTask<String?, Void?, Boolean>()
	{
		/**
		 * Same flow as LoginSyncTask, but it syncs projects for one municipality and afterwards
		 * refreshes only the project list.
		 */
		private var progressDialog: ProgressDialog = ProgressDialog(ac)
		private var loggedIn: Boolean = true
		private val activityRef: WeakReference<NewProjectActivity?> = WeakReference(ac)
		override fun doInBackground(vararg strings: String?): Boolean
		{
			val result = LoginService.loginSaved()
			if (result !== LoginResult.Ok)
			{
				loggedIn = false
				return false
			}
			if (!isCancelled)
			{
				val activity = activityRef.get()
				// The municipality code passed to execute by onSyncProjectsClick arrives as the
				// first argument.
				return activity!!.repository.syncProjectsForMunicipality(strings[0]!!)
			}
			return false
		}

		override fun onPostExecute(result: Boolean?)
		{
			progressDialog.dismiss()
			if (result!!)
			{
				Toast.makeText(activityRef.get(), "Sync Completed", Toast.LENGTH_SHORT)
			.show()
				val activity = activityRef.get()
				// Only the project spinner is rebuilt, because the regions have not changed.
				activity!!.refreshProjects()
			} else if (isCancelled)
			{

				// nothing to report

			} else if (!loggedIn)
				Toast.makeText(activityRef.get(), "User not logged in!", Toast.LENGTH_SHORT)
			.show() else
				Toast.makeText(activityRef.get(), "Sync Failed!", Toast.LENGTH_SHORT).show()
		}

		override fun onPreExecute()
		{
			progressDialog.setTitle("Sync")
			progressDialog.setMessage("Downloading Project Codes...")
			progressDialog.show()
		}

	}
}
