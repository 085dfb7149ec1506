/*
 * Lets the user set a symbol's line width, line and fill colours and point shape, writing each
 * change into symbol as soon as it is made. onCreateDialog binds the views, picks the labels and
 * fill controls by mode, loads the current values and then attaches the listeners. OK hands the
 * same symbol object to the listener, and Cancel only closes, so edits already made stay in
 * symbol. isGeoJson takes precedence over isPolygon, and only the plain line mode hides the fill
 * controls.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ui.colorpicker.ColorPickerDialog
import app.storage.ColorHex
import app.model.IconShape
import app.model.Symbol
import np.com.softwel.nwash_wq.R

/**
 * Edits the given Symbol in place. Set symbol, isPolygon and isGeoJson before the dialog is
 * created, and call setListener before OK is pressed, or the non-null assertions throw. A dialog
 * that the system re-creates has neither, so it closes at once.
 */
class LayerSymbolDialog : DialogFragment() {

    /**
     * Receives the edited symbol when OK is pressed.
     */
    interface SymbolListener{
        fun onSymbolChanged(symbol: Symbol)
    }

    /**
     * Set in onCreateDialog; the OK and Cancel buttons are added to it after create.
     */
    lateinit var dlg : AlertDialog
    lateinit var symbol : Symbol
    var isPolygon : Boolean = false
    var isGeoJson : Boolean = false
    private var listener: SymbolListener? = null

    /**
     * Holds the IconShape labels in enum order, so each spinner position maps back to one shape
     * through its label.
     */
    var adapter: ArrayAdapter<String>? = null


    private var lblPolygonColor : TextView? = null
    private var btnFillColor : ImageButton? = null
    private var btnFromOutline : ImageButton? = null
    private var seekWidth : SeekBar? = null
    private var lblLineWidth : TextView? = null
    private var lblLineWidthLabel : TextView? = null
    private var btnLineColor : ImageButton? = null
    private var lblLineColor : TextView? = null
    private var spnPointSymbol : Spinner? = null

    fun setListener(l: SymbolListener) {
        listener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system: the caller's symbol and listener are gone.
        if (!::symbol.isInitialized) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_polygon_symbol, null, false)
            lblPolygonColor = view.findViewById<TextView>(R.id.lblPolygonColor)
            btnFillColor = view.findViewById<ImageButton>(R.id.btnFillColor)
            btnFromOutline = view.findViewById<ImageButton>(R.id.btnFromOutline)
            seekWidth = view.findViewById<SeekBar>(R.id.seekWidth)
            lblLineWidth = view.findViewById<TextView>(R.id.lblLineWidth)
            lblLineWidthLabel = view.findViewById<TextView>(R.id.lblLineWidthLabel)
            btnLineColor = view.findViewById<ImageButton>(R.id.btnLineColor)
            lblLineColor = view.findViewById<TextView>(R.id.lblLineColor)
            spnPointSymbol = view.findViewById<Spinner>(R.id.spnPointSymbol)

        adapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            IconShape.values().map { it.label }.toList()   // Convert enum array to a List<String>
        )

            spnPointSymbol?.adapter = adapter


        if (isGeoJson){
            lblPolygonColor!!.visibility = View.VISIBLE
            btnFillColor!!.visibility = View.VISIBLE
            btnFromOutline!!.visibility = View.VISIBLE
            lblLineColor!!.text = getString(R.string.layer_color)
            lblLineWidthLabel!!.text = getString(R.string.line_width)

        }else if (isPolygon) {
            lblPolygonColor!!.visibility = View.VISIBLE
            btnFillColor!!.visibility = View.VISIBLE
            btnFromOutline!!.visibility = View.VISIBLE
            lblLineColor!!.text = getString(R.string.polygon_outline)
            lblLineWidthLabel!!.text = getString(R.string.outline_width)
        }else{
            lblPolygonColor!!.visibility = View.GONE
            btnFillColor!!.visibility = View.GONE
            btnFromOutline!!.visibility = View.GONE
            lblLineColor!!.text = getString(R.string.line_color)
            lblLineWidthLabel!!.text = getString(R.string.line_width)
        }


        seekWidth!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags write the width, so the progress set from code below leaves
                // symbol unchanged. Progress 0 to 7 maps to widths 1 to 8: progress 2 gives width
                // 3.0 and the label 3.
                if (fromUser) {
                    symbol.width = progress + 1.0f
                    lblLineWidth!!.text = requireContext().getString(R.string.width_px, (progress + 1).toString())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekWidth!!.progress = 0
        seekWidth!!.max = 7

        // Places the spinner on the symbol's current shape before the selection listener is
        // attached.
        spnPointSymbol!!.setSelection(adapter!!.getPosition(symbol.shape.label))
        btnFillColor!!.setBackgroundColor(symbol.fillColor)
        btnLineColor!!.setBackgroundColor(symbol.lineColor)
        lblLineWidth!!.text = requireContext().getString(R.string.width_px, symbol.width.toInt().toString())
        // The width is truncated to an int: 2.5 gives label 2 and progress 1. SeekBar clamps
        // progress to 0..7, so a width of 12 puts the thumb at the end while the label still reads
        // 12.
        seekWidth!!.progress = symbol.width.toInt() - 1

        btnLineColor!!.setOnClickListener {
            // The picker callback writes the chosen colour into symbol and repaints the button.
            val colorDialog = ColorPickerDialog(context, symbol.lineColor, true) {
                    color: Int -> symbol.lineColor = color
                btnLineColor!!.setBackgroundColor(symbol.lineColor)
            }
            colorDialog.show()
        }

        btnFillColor!!.setOnClickListener {
            val colorDialog = ColorPickerDialog(context, symbol.fillColor, true) {
                    color: Int -> symbol.fillColor = color
                btnFillColor!!.setBackgroundColor(symbol.fillColor)
            }
            colorDialog.show()
        }
        spnPointSymbol!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps the selected label back to an IconShape and throws if fromLabel returns
                // null. The spinner also reports its first selection on layout, which writes back
                // the shape symbol already holds.
                val selectedShape = IconShape.fromLabel(adapter?.getItem(spnPointSymbol!!.selectedItemPosition))
                symbol.shape = selectedShape!!
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnFromOutline!!.setOnClickListener{
            // The fill is derived once from the current outline colour via ColorHex.withAlpha with
            // 80, so a later outline change does not reach the fill until this button is pressed
            // again.
            symbol.fillColor = ColorHex.withAlpha(symbol.lineColor, 80)
            btnFillColor!!.setBackgroundColor(symbol.fillColor)
        }

        // The title follows the same precedence as the labels: GeoJSON, then polygon, then line.
        builder.setTitle(if(isGeoJson){
            getString(R.string.geojson_layer_symbol)
        }else if (isPolygon) {
            getString(R.string.polygon_symbol)
        } else {
            getString(R.string.line_symbol)
        })
        builder.setView(view)

        dlg = builder.create()
        // Add action buttons
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), clickListener)
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), clickListener)
        return dlg
    }

    /**
     * It is declared after onCreateDialog but initialised when the fragment is constructed, so it
     * exists before the buttons are given it.
     */
    private val clickListener = DialogInterface.OnClickListener{ dialog, button ->
        when (button){
            Dialog.BUTTON_POSITIVE -> {
                listener!!.onSymbolChanged(symbol)
                dialog.dismiss()
            }
            Dialog.BUTTON_NEGATIVE -> dialog.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
