/*
 * Lets the user choose how to continue: tap a saved project name to open it, press the negative
 * button to start a new project, or press the positive button, which calls
 * ProjectDb.createDefaultProject. Each of these handlers sets projectSelected before dismissing.
 * onDismiss runs dismissCallback only when that flag is set, so closing the dialog any other way
 * skips the callback. The hosting activity must be a MapsActivity, because the new-project path
 * casts to it.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.project.ProjectDb
import app.storage.Settings
import app.ui.ProjectAttributeFragment
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

class OpenProjectDialog: DialogFragment() {

	var dismissCallback : () -> Unit = {}
	/**
	 * Stays false if the dialog is closed without going through one of the handlers below, and
	 * that suppresses dismissCallback.
	 */
	var projectSelected = false
	lateinit var projectList : ListView

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(context)
		builder.setTitle(R.string.open_project)
		val inflater = requireActivity().layoutInflater
		val view = inflater.inflate(R.layout.dialog_open_project, null, false)

		projectList = view.findViewById(R.id.lstProjects)
		projectList.adapter = ArrayAdapter<String>(requireContext(),
			android.R.layout.simple_list_item_1, ProjectDb.listProjects())

		builder.setView(view)

		builder.setNegativeButton(R.string.new_project, null)
		val lastProject = Settings.lastProjectName()
		builder.setPositiveButton(requireContext().getString(R.string.open_previous_project, lastProject), null)
		val dialog = builder.create()


		//Overriding the buttons so that the dialog is only dismissed by their handlers
		dialog.setOnShowListener { dialog.setupButtons(it) }
		projectList.setOnItemClickListener { parent, view, position, id ->
			onItemClick(dialog, parent, view, position, id)
		}
		return dialog
	}

	private fun AlertDialog.setupButtons(di: DialogInterface) {
		val negativeButton = this.getButton(AlertDialog.BUTTON_NEGATIVE)
		val positiveButton = this.getButton(AlertDialog.BUTTON_POSITIVE)

		negativeButton.setOnClickListener { onNewProjectClick(this, it) }
		positiveButton.setOnClickListener { onConfirmClick(this, it) }
	}

	private fun onConfirmClick(dialog: AlertDialog, view: View) {
		ProjectDb.createDefaultProject()
		projectSelected = true
		dialog.dismiss()
	}

	private fun onNewProjectClick(dialog: AlertDialog, view: View) {
		// The dialog stays open until openNewProjectActivity invokes this block. Only then is the
		// flag set, the dialog dismissed and ProjectAttributeFragment shown.
		ProjectDb.openNewProjectActivity(activity as MapsActivity, false) {
			projectSelected = true
			dialog.dismiss()
			(activity as MapsActivity).showFragment(ProjectAttributeFragment())
		}
	}

	private fun onItemClick(dialog: AlertDialog, parent: AdapterView<*>, view: View, position: Int, id: Long) {
		// The adapter's items are the names from ProjectDb.listProjects, so the cast to String
		// holds and that name is what openProject receives.
		val value = projectList.adapter.getItem(position)
		value as String
		ProjectDb.openProject(value)
		projectSelected = true
		dialog.dismiss()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onDismiss(dialog: DialogInterface) {
		// Runs the callback before the fragment's own dismiss handling.
		if (projectSelected) dismissCallback()
		super.onDismiss(dialog)
	}




}
