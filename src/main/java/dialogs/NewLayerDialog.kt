/*
 * Collects a name, a geometry type and a symbol for a new layer, adds the layer, and reports its
 * uuid to a target fragment. create puts the drawn flag in the argument bundle, and onCreateDialog
 * reads it back before wiring the views. The add and cancel buttons get their real handlers in an
 * on-show listener, so a taken name leaves the dialog open. The geometry type is read from the
 * spinner position through the same string array that fills the spinner. The symbol preview is
 * redrawn whenever the type or symbol changes. Result code 10000 carries the new layer, and 10001
 * is sent on cancel and on every dismissal.
 */
package dialogs

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.storage.showToast
import app.project.ProjectDb

class NewLayerDialog : DialogFragment() {

	companion object {
		/**
		 * The flag goes into the fragment's arguments rather than a field, so onCreateDialog can
		 * read it from requireArguments.
		 */
		fun create(drawn: Boolean, tgt: androidx.fragment.app.Fragment?) : NewLayerDialog {
			val dialog = NewLayerDialog()
			dialog.setDrawnArgument(drawn)
			dialog.setTargetFragment(tgt, 10000)
			dialog.setTargetFragment(tgt, 10001)
			return dialog
		}
	}

	/**
	 * Chooses the title only: null gives the new-layer titles and non-null gives the edit titles.
	 */
	private var editLayerName : String? = null
	private var drawn = false
	private var nameField: EditText? = null
	private var symbolButton: ImageButton? = null
	private var typeSpinner: Spinner? = null
	/**
	 * Starts as the default symbol and is replaced only by a non-null pick from the symbol picker.
	 */
	private var symbol : Symbol = Symbol.defaultSymbol()
	private lateinit var dialog: android.app.AlertDialog

	/**
	 * Maps the spinner's selected position to the matching geom_types entry, and falls back to
	 * POINT if fromName gives null. The spinner must already be assigned, so this works only from
	 * onCreateDialog onward.
	 */
	private fun getGeometryType(): GeometryType {
		return GeometryType.fromName(resources.getStringArray(np.com.softwel.nwash_wq.R.array.geom_types)[typeSpinner!!.selectedItemPosition]) ?: GeometryType.POINT
	}

	private val onSymbolButtonClick = { v: View ->
		SymbolDialogs.showSymbolPicker(
			parentFragmentManager,
			getGeometryType(),
			symbol,
			object: SymbolDialogs.SymbolListener {
				override fun onSymbolSelected(picked: Symbol?) {
					// A null pick keeps the current symbol, but the preview is still redrawn for
					// the current geometry type.
					if (picked != null) symbol = picked
					symbolButton?.setImageBitmap(symbol.toBitmap(getGeometryType()))
				}
			}
		)
	}

	private fun setDrawnArgument(drawn: Boolean) {
		val args = android.os.Bundle()
		args.putBoolean("drawn", drawn)
		arguments = args
	}

	/**
	 * On a duplicate name it shows a toast and returns without dismissing. The dialog stays open
	 * because the add button's handler replaces the dialog's own dismissing click.
	 */
	fun createLayer() {
		val name = nameField?.text.toString()
		if (!Layer.isNameAvailable(name)) {
			context?.let { ctx -> ctx.showToast("Layer having name " + name + " exists") }
			return
		}
		val lyr = Layer.create(name, getGeometryType(), symbol, drawn)
		Layer.add(lyr)
		val intent = android.content.Intent()
		intent.putExtra("LayerID", lyr.uuid)
		targetFragment?.onActivityResult(10000, 0, intent)
		dismiss()
	}

	override fun onCreateDialog(savedInstanceState: android.os.Bundle?): android.app.Dialog {
		val builder = android.app.AlertDialog.Builder(context)
		val inflater = requireActivity().layoutInflater
		val view: View = inflater.inflate(np.com.softwel.nwash_wq.R.layout.dialog_new_datalayer, null)
		drawn = requireArguments().getBoolean("drawn")
		nameField = view.findViewById(np.com.softwel.nwash_wq.R.id.txtLayerName)
		symbolButton = view.findViewById(np.com.softwel.nwash_wq.R.id.btnLayerSymbol)
		typeSpinner = view.findViewById(np.com.softwel.nwash_wq.R.id.spnLayerType)
		if (editLayerName == null) {
			if (drawn) {
				builder.setTitle(getString(np.com.softwel.nwash_wq.R.string.new_drawn_feature_layer))
			}
			else {
				builder.setTitle(getString(np.com.softwel.nwash_wq.R.string.new_feature_layer))
			}
		}
		else {
			if (drawn) {
				builder.setTitle(getString(np.com.softwel.nwash_wq.R.string.edit_drawn_feature_layer))
			}
			else {
				builder.setTitle(getString(np.com.softwel.nwash_wq.R.string.edit_feature_layer))

			}
		}

		val adapter = android.widget.ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
			resources.getStringArray(np.com.softwel.nwash_wq.R.array.geom_types))
		typeSpinner?.adapter = adapter
		nameField?.setText(defaultLayerName())
		symbolButton?.setImageBitmap(symbol.toBitmap(getGeometryType()))
		symbolButton?.setOnClickListener(onSymbolButtonClick)
		typeSpinner!!.onItemSelectedListener = object: android.widget.AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
				symbolButton?.setImageBitmap(symbol.toBitmap(getGeometryType()))
			}

			override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
			}
		}
		builder.setView(view)
		// Null listeners here, because the real click handlers are set on the buttons in the
		// on-show listener once they exist.
		builder.setPositiveButton(getString(np.com.softwel.nwash_wq.R.string.add), null)
		builder.setNegativeButton(getString(np.com.softwel.nwash_wq.R.string.cancel), null)
		dialog = builder.create()
		dialog.setOnShowListener { d ->
			val positiveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
			val negativeButton = dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)
			positiveButton.setOnClickListener {
				createLayer()
			}
			negativeButton.setOnClickListener {
				targetFragment?.onActivityResult(10001, 0, null)
				dismiss()
			}
		}
		return dialog

	}

	override fun onDismiss(dialog: android.content.DialogInterface) {
		// This runs after every dismissal, including the one in createLayer. A successful add is
		// therefore followed by 10001, and a cancel sends 10001 twice.
		targetFragment?.onActivityResult(10001, 0, null)
		super.onDismiss(dialog)
	}

	/**
	 * Returns the first name "Layer" followed by n, counting from 1, that no existing layer uses.
	 * For example, with Layer1, Layer2 and Layer4 present, indexes 1 and 2 match and 3 does not,
	 * giving "Layer3". Without a current project it returns "Layer1".
	 */
	fun defaultLayerName(): String {
		if (ProjectDb.current == null) return "Layer1"
		val layers = Layer.getAll()
		var index = 1
		var generate = true
		while (generate) {
			generate = false
			for (lyr in layers) {
				if (lyr.name == "Layer$index") {
					generate = true
					break
				}
			}
			if (generate) index++
		}
		return "Layer$index"
	}
}
