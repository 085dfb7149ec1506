/*
 * Lets the user pick a point shape from four built-in icons, plus an optional custom-image row,
 * and a line color. It edits the Symbol given through setSymbol in place. setSymbol and
 * setOnSymbolSelectedListener must be called before the dialog is shown, because onCreateDialog
 * and the OK handler dereference both with !!. List rows 0 to 3 map to triangle, square, circle
 * and filled circle, and PointStyleAdapter keeps the selected index. OK writes the shape and
 * passes the same symbol to the listener. Color changes reach the symbol at once, even if Cancel
 * is then pressed.
 */
package dialogs

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import ui.colorpicker.ColorPickerDialog
import app.model.IconShape
import app.model.Symbol
import app.layers.PointStyleAdapter
import app.layers.PointStyleRowItem

class PointSymbolDialog : androidx.fragment.app.DialogFragment() {
	lateinit var dlg: android.app.AlertDialog
	private var symbolList: android.widget.ListView? = null
	private var colorButton: android.widget.ImageButton? = null
	lateinit var adapter: PointStyleAdapter
	private var symbol : Symbol? = null
	private var listener : OnSymbolSelectedListener? = null
	/**
	 * One handler serves both buttons and branches on which button fired.
	 */
	private val onButtonClickListener = DialogInterface.OnClickListener { di, which ->
		when (which) {
			DialogInterface.BUTTON_POSITIVE -> {
				// For a built-in row, the shape comes from the row label, with the default shape
				// if the label is not recognized. The custom image is cleared so the shape is the
				// one that shows. A row labelled "Custom" keeps both the shape and the image.
				if (adapter.getSelectedItem().label != "Custom") {
					symbol!!.shape = IconShape.fromLabel(adapter.getSelectedItem().label) ?: IconShape.getDefault()
					symbol!!.customImage = null
				}
				listener!!.onSymbolSelected(symbol)
				di.dismiss()
			}
			DialogInterface.BUTTON_NEGATIVE -> di.dismiss()
		}
	}

	interface OnSymbolSelectedListener {
		fun onSymbolSelected(symbol: Symbol?)
	}

	fun setSymbol(symbol: Symbol?) {
		this.symbol = symbol
	}

	fun setOnSymbolSelectedListener(l: OnSymbolSelectedListener) {
		listener = l
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
		val context = requireActivity()
		val layoutInflater = context.layoutInflater
		val view = layoutInflater.inflate(np.com.softwel.nwash_wq.R.layout.dialog_point_symbol, null, false)
		symbolList = view.findViewById(np.com.softwel.nwash_wq.R.id.listView2)
		colorButton = view.findViewById(np.com.softwel.nwash_wq.R.id.imageButton)
		// Row order matters, since the shape-to-index mapping below selects rows by these
		// positions.
		val imageReference = ArrayList<PointStyleRowItem>()
		imageReference.add(PointStyleRowItem(context, resources.getDrawable(np.com.softwel.nwash_wq.R.drawable.ic_point_triangle_48dp), getString(np.com.softwel.nwash_wq.R.string.point_symbol_triangle)))
		imageReference.add(PointStyleRowItem(context, resources.getDrawable(np.com.softwel.nwash_wq.R.drawable.ic_point_square_48dp), getString(np.com.softwel.nwash_wq.R.string.point_symbol_square)))
		imageReference.add(PointStyleRowItem(context, resources.getDrawable(np.com.softwel.nwash_wq.R.drawable.ic_point_circle_48dp), getString(np.com.softwel.nwash_wq.R.string.point_symbol_circle)))
		imageReference.add(PointStyleRowItem(context, resources.getDrawable(np.com.softwel.nwash_wq.R.drawable.ic_point_circle_fill_48dp), getString(np.com.softwel.nwash_wq.R.string.point_symbol_circle_fill)))
		if (symbol!!.customImage != null) {
			val image = BitmapFactory.decodeByteArray(symbol!!.customImage, 0, symbol!!.customImage!!.size)
			val customItem = BitmapDrawable(resources, image)
			imageReference.add(PointStyleRowItem(context, customItem, getString(np.com.softwel.nwash_wq.R.string.custom)))
		}
		adapter = PointStyleAdapter(context, imageReference)

		symbolList!!.adapter = adapter
		symbolList!!.choiceMode = android.widget.ListView.CHOICE_MODE_SINGLE
		// A click only moves the adapter's highlighted index. The symbol stays unchanged until OK.
		symbolList!!.onItemClickListener = android.widget.AdapterView.OnItemClickListener { parent, view, position, id ->
			adapter.setSelectedIndex(position)
			adapter.notifyDataSetChanged()
		}

		colorButton!!.setBackgroundColor(symbol!!.lineColor)
		if (symbol!!.customImage != null) {
			// the custom image entry is the fifth row
			adapter.setSelectedIndex(4)
		}
		else {
			// Any other shape leaves the adapter's selection at whatever it holds by default.
			when (symbol!!.shape) {
				IconShape.TRIANGLE -> adapter.setSelectedIndex(0)
				IconShape.SQUARE -> adapter.setSelectedIndex(1)
				IconShape.CIRCLE -> adapter.setSelectedIndex(2)
				IconShape.FILLED_CIRCLE -> adapter.setSelectedIndex(3)
				else -> {}
			}
		}

		// The picked color is written to the symbol and the button right away, without waiting for
		// OK.
		colorButton!!.setOnClickListener {
			ColorPickerDialog(
				this@PointSymbolDialog.context,
				symbol!!.lineColor,
				ColorPickerDialog.OnColorSelectedListener { color ->
					symbol!!.lineColor = color
					colorButton!!.setBackgroundColor(color)
				}
			).show()
		}
		colorButton!!.setBackgroundColor(symbol!!.lineColor)

		val builder = android.app.AlertDialog.Builder(this.context)
		builder.setTitle(getString(np.com.softwel.nwash_wq.R.string.point_symbol))
		builder.setView(view)
		dlg = builder.create()
		// The buttons are attached after create with the shared listener, which dismisses the
		// dialog itself.
		dlg.setButton(android.app.AlertDialog.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), onButtonClickListener)
		dlg.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), onButtonClickListener)
		return dlg
	}
}
