/*
 * Shows the saved projects in a map sidebar and sends each row action through ProjectDb to open,
 * delete, rename or import a project. onViewCreated wires the back, add and row-click handlers,
 * then calls reloadProjects. reloadProjects builds a fresh ProjectListAdapter, switches between
 * the empty text and the list, and connects the adapter's delete, rename and import callbacks back
 * to this fragment. Opening and renaming are refused while any of the three export services
 * reports an export in progress. Deleting and importing are refused for the project that is
 * currently open.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.layers.ProjectListAdapter
import app.project.ImportProjectTask
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.ViewIds
import app.storage.getProjectsFolder
import app.storage.showToast
import dialogs.ConfirmDialog
import dialogs.TextInputDialog
import java.io.File
import java.io.IOException
import java.util.Locale
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.kml.KmzExportService
import np.com.softwel.nwash_wq.exports.shapefile.ShapeFileExportService
import np.com.softwel.nwash_wq.exports.swmz.ProjectExportService

class ProjectSidebarFragment : BaseMapFragment() {
    /**
     * Replaced on every reloadProjects call and read by the row click handler to get the clicked
     * project's name, so it must be assigned before any row click arrives.
     */
    lateinit var adapter: ProjectListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_project_sidebar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * to handle back button action
         */
        requireView().findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            sidebarListener?.onMinimize()
        }

        /**
         * to handle add new project action
         */
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener {
            // Once the new-project screen calls back, the list is rebuilt so the new project shows
            // up, and then the attribute form is opened.
            ProjectDb.openNewProjectActivity(activity as MapsActivity, false) {
                reloadProjects()
                (activity as MapsActivity).openFragment(ProjectAttributeFragment())
            }
        }

        /**
         * handle on click on a item in the list view
         */
        requireView().findViewById<ListView>(ViewIds.projectList).apply {
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if(ProjectExportService.isExporting() || KmzExportService.isExporting() || ShapeFileExportService.isExporting()) {
                    Toast.makeText(context, "Project is being exported. Please wait...", Toast.LENGTH_SHORT).show()
                    return@OnItemClickListener
                }
                // Before the switch, the camera is saved through the map layer and the database of
                // the currently open project is closed; after openProject the rows are refreshed
                // against the new ProjectDb.current.
                AppUtils.mapLayer?.saveCamera()
                ProjectDb.current?.db?.close()
                ProjectDb.openProject(adapter.getItem(position).toString())  // open selected project
                this@ProjectSidebarFragment.adapter.notifyDataSetChanged()
            }
        }

        reloadProjects()
    }

    /**
     * checks that a file with this exact name can be created in the projects folder
     */
    fun canCreateFile(file: String?): Boolean {
        // The name is probed by actually creating an empty file and comparing the canonical file's
        // name with the requested one. For example, "../x.swm2" creates a file one folder up whose
        // canonical name is "x.swm2", which does not match, so the result is false. An existing
        // file makes createNewFile return false, and an IOException also yields false. The probe
        // file is deleted whenever one was created.
        if (file.isNullOrEmpty()) return false
        val f = File(getProjectsFolder(), file)
        try {
            if (f.createNewFile()) {
                val canonicalFile = f.canonicalFile
                val canCreate = canonicalFile.name == file
                f.delete()
                return canCreate
            }
        } catch (ignored: IOException) {
        }
        return false
    }

    /**
     * from adapter on click to delete option, show confirmation and deletes the project
     */
    fun deleteProject(projectName: String) {
        // The comparison is by name against ProjectDb.current; when no project is open, current is
        // null and any name passes.
        if (projectName == ProjectDb.current?.projectName) {
            showToast("Cannot delete the active project!")
            return
        }
        val dialog = ConfirmDialog.createWithText(
            getString(R.string.delete_project),
            getString(R.string.delete_project_message, projectName),
            getString(R.string.yes),
            getString(R.string.no),
            true
        )
        // On confirmation the project is removed through ProjectDb and the list is rebuilt, so its
        // row disappears.
        dialog.setPositiveCondition {
            ProjectDb.deleteProject(projectName)
            reloadProjects()
            true
        }
        dialog.setNegativeCondition {
            true
        }
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * method to handle importing a project
     */
    fun importProject(projectName: String) {
        // Uses the same active-project check as deletion; the import itself runs in
        // ImportProjectTask with the hosting activity.
        if (projectName == ProjectDb.current?.projectName) {
            showToast("Cannot import the active project!")
            return
        }
        val activity = requireActivity()
        ImportProjectTask(activity, projectName).execute()
    }

    /**
     * method to handle renaming a project
     */
    fun renameProject(projectName: String) {
        if (ProjectExportService.isExporting() || KmzExportService.isExporting() || ShapeFileExportService.isExporting()) {
            Toast.makeText(context, "Project is being exported. Please wait...", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = TextInputDialog.create(
            "Rename Project",
            "Enter new project name",
            "Project Name",
            "Rename",
            "Cancel",
            true, false, text = projectName
        )
        dialog.setPositiveValidator {
            // Existing names are compared case-insensitively after trimming. For example, with a
            // project "Survey", the input " survey " becomes "survey" and is rejected; keeping the
            // old name is rejected the same way. Every rejection shows the same toast and returns
            // false.
            val list = ProjectDb.listProjects().map { p -> p.lowercase(Locale.ROOT) }
            val newFileName = it.trim() + ".swm2"

            if (it.isBlank()) {
                Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                false
            } else if (list.contains(it.trim().lowercase(Locale.ROOT))) {
                Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                false
            } else if (!canCreateFile(newFileName)) {
                Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                false
            } else {
                // With no project open, the renamed project is not the active one.
                val db = ProjectDb.current
                val isActive = projectName == db?.projectName
                // An open project has its database closed before its file is renamed, and it is
                // reopened under the new name afterwards. A project that is not open is only
                // renamed on disk.
                if (isActive) ProjectDb.current!!.db.close()
                File(getProjectsFolder(), projectName + ".swm2").renameTo(
                    File(
                        getProjectsFolder(), newFileName
                    )
                )
                if (isActive) ProjectDb.openProject(it.trim())
                Toast.makeText(context, "Project renamed!", Toast.LENGTH_SHORT).show()
                reloadProjects()
                this@ProjectSidebarFragment.adapter.notifyDataSetChanged()
                true
            }
        }
        dialog.show(parentFragmentManager, "")
    }

    /**
     * method to reload the project list
     */
    fun reloadProjects() {
        // A new adapter is made on every call. When the project list is empty, it is neither
        // attached to the ListView nor given the delete, rename and import hooks.
        val context = requireContext()
        adapter = ProjectListAdapter(context)

        val projectList = ProjectDb.listProjects()
        if (projectList.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.emptyText).visibility = View.VISIBLE
            requireView().findViewById<ListView>(ViewIds.projectList).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.emptyText).visibility = View.GONE
            requireView().findViewById<ListView>(ViewIds.projectList).visibility = View.VISIBLE
            requireView().findViewById<ListView>(ViewIds.projectList).apply {
                adapter = this@ProjectSidebarFragment.adapter
            }

            adapter.apply {
                onDeleteProjectListener = { name: String -> deleteProject(name) }
                onRenameProjectListener = { name: String -> renameProject(name) }
                onImportProjectListener = { name: String -> importProject(name) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
