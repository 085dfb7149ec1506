/*
 * Shows a searchable list of FilteredListItem entries in an alert dialog and reports the chosen
 * one through the onItemSelected callback. The caller fills items and sets title and
 * onItemSelected before the dialog is created. onCreateDialog wraps items in a
 * FilteredListAdapter, passes each edit of the filter box to adapter.applyFilter and passes each
 * row tap to adapter.selectItem. Select then looks up the item whose uuid equals
 * adapter.selectedValue, hands it to onItemSelected and dismisses; Cancel only dismisses.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.layers.FilteredListAdapter
import app.layers.FilteredListItem
import app.storage.ViewIds
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_wq.R

class FilteredListDialog: DialogFragment() {

	/**
	 * Passed to the adapter in onCreateDialog and searched again by onSelectClick, so it should be
	 * filled before the dialog is shown.
	 */
	val items = ArrayList<FilteredListItem>()
	lateinit var adapter : FilteredListAdapter

	var title = ""
	var onItemSelected: (FilteredListItem) -> Unit = {}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(context)
		val inflater = requireActivity().layoutInflater
		val view = inflater.inflate(R.layout.dialog_filtered_list, null, false)
		val context = requireContext()

		adapter = FilteredListAdapter(context, items)
		view.findViewById<ListView>(ViewIds.listItems).adapter = adapter
		view.findViewById<TextInputEditText>(ViewIds.filterText).addTextChangedListener(object : TextWatcher{
			override fun afterTextChanged(s: Editable?) {
				adapter.applyFilter(s.toString())
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		})

		view.findViewById<ListView>(ViewIds.listItems).setOnItemClickListener { parent, v, pos, id ->
			onListItemClick(parent, v, pos, id)
		}

		builder.setView(view)
		// The listeners are null here and are attached in setupButtons instead, so a click does
		// not close the dialog unless its handler calls dismiss.
		builder.setPositiveButton("Select", null)
		builder.setNegativeButton("Cancel", null)
		builder.setTitle(title)
		val dialog = builder.create()

		// getButton only returns the buttons once the dialog is shown, which is why they are wired
		// up from the show listener.
		dialog.setOnShowListener { dialog.setupButtons(it) }
		return dialog
	}

	private fun AlertDialog.setupButtons(di: DialogInterface) {
		val positiveButton = this.getButton(AlertDialog.BUTTON_POSITIVE)
		val negativeButton = this.getButton(AlertDialog.BUTTON_NEGATIVE)

		negativeButton.setOnClickListener { onCancelClick(this, it) }
		positiveButton.setOnClickListener { onSelectClick(this, it) }
	}

	private fun onListItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		adapter.selectItem(position)
	}

	private fun onSelectClick(dialog: AlertDialog, view: View) {
		// With nothing selected, or with a value that matches no item's uuid, the click is ignored
		// and the dialog stays open.
		if (adapter.selectedValue != "") {
			items.firstOrNull { it.uuid == adapter.selectedValue }?.let {
				onItemSelected(it)
				dialog.dismiss()
			}
		}
	}

	private fun onCancelClick(dialog: AlertDialog, view: View) {
		dialog.dismiss()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object

}
