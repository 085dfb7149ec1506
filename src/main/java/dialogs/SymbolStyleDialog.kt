/*
 * Edits how one table of a raster tile layer is drawn: either one default symbol for every
 * feature, or a list of categories that give each attribute value its own symbol, plus an optional
 * label field. onCreateDialog reads the current style through a StyleProvider and fills the
 * spinners and the category list from it. The buttons then edit the category adapter's items in
 * place. Nothing is saved until OK, when buttonListener rebuilds the provider's categorized styles
 * from the list, saves them, refreshes the map and passes the layer to dismissedCallback. create()
 * sets the layer and the arguments that onCreateDialog needs; without them requireArguments
 * throws.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.layers.SymbolAttributeAdapter
import app.layers.SymbolItem
import app.storage.AppUtils
import app.maplayer.MapLayer
import app.model.Symbol
import shapefile.CategorizedStyle
import app.raster.RasterTileLayer
import shapefile.StyleProvider
import np.com.softwel.nwash_wq.R

class SymbolStyleDialog : DialogFragment() {

    /**
     * Null until create() sets it or onCreateDialog looks it up by id. Every later use unwraps it
     * with !!, so it must be set once onCreateDialog has run.
     */
    var layer: RasterTileLayer? = null
    var tableName: String = ""

    /**
     * Runs with the layer after OK has saved the style. It is not stored in the arguments, so a
     * re-created dialog keeps this empty default.
     */
    var dismissedCallback: (RasterTileLayer) -> Unit = { }

    /**
     * Holds the style being edited. The symbol picker writes the default symbol into it at once,
     * but only buttonListener calls save().
     */
    var styleProvider: StyleProvider? = null
        private set
    /**
     * Its items are the working category list. Adding, deleting and clearing rows change only this
     * list until OK copies it into styleProvider.
     */
    var categoryAdapter: SymbolAttributeAdapter? = null
        private set

    private lateinit var singleValueButton: ImageButton
    private lateinit var categorizedStyleList: ListView
    private lateinit var styleModeSpinner: Spinner
    private lateinit var fieldSpinner: Spinner
    private lateinit var labelFieldSpinner: Spinner
    private lateinit var addCategoryButton: ImageButton
    private lateinit var categorizeButton: ImageButton
    private lateinit var clearCategoriesButton: ImageButton
    private lateinit var categorizedStylePanel: RelativeLayout

    /**
     * The table's column names, which also back fieldAdapter, so a fieldSpinner position indexes
     * this list directly.
     */
    private var fieldValues = ArrayList<String>()
    private lateinit var fieldAdapter: ArrayAdapter<String>
    /**
     * Holds "(NO LABEL)" followed by the columns, so its positions are one higher than the same
     * column's index in fieldValues.
     */
    private lateinit var labelAdapter: ArrayAdapter<String>

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val form = inflater.inflate(R.layout.dialog_shp_symbol, null, false)

        clearCategoriesButton = form.findViewById(R.id.btnClearCategories)
        categorizedStylePanel = form.findViewById(R.id.relCategorizedStyle)
        addCategoryButton = form.findViewById(R.id.btnAddCategory)
        fieldSpinner = form.findViewById(R.id.spnField)
        labelFieldSpinner = form.findViewById(R.id.spnLabelField)
        categorizedStyleList = form.findViewById(R.id.lstCategorizedStyle)
        singleValueButton = form.findViewById(R.id.btnSingleValueStyle)
        styleModeSpinner = form.findViewById(R.id.spnStyleMode)
        categorizeButton = form.findViewById(R.id.btnCategorize)

        // create() sets layer; a re-created fragment finds it again by the id in the arguments.
        if (layer == null) {
            layer = MapLayer.findById(requireArguments().getString("layer")!!) as RasterTileLayer
            tableName = requireArguments().getString("table")!!
        }
        styleProvider = StyleProvider(layer!!, tableName)

        val styleModeNames = arrayOf("Single", "Categorized")
        styleModeSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, styleModeNames)
        styleModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is "Single" and 1 is "Categorized". Only categorized mode shows the
                // category panel.
                if(position == 0)
                {
                    categorizedStylePanel.visibility = View.GONE
                }
                else {
                    categorizedStylePanel.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                categorizedStylePanel.visibility = View.GONE
            }
        }
        // Starts in categorized mode only when categories already exist. The listener above then
        // sets the panel's visibility to match.
        styleModeSpinner.setSelection(if (styleProvider!!.categorizedStyles.size == 0) 0 else 1)

        singleValueButton.setImageBitmap(styleProvider!!.defaultStyle.symbol.toBitmap(layer!!.geometryTypeOf(tableName)))

        fieldValues = layer!!.attributeTables[tableName]!!.columns
        val labelValues = ArrayList<String>()
        labelValues.add("(NO LABEL)")
        labelValues.addAll(fieldValues)

        fieldAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, fieldValues)
        labelAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labelValues)

        fieldSpinner.adapter = fieldAdapter
        labelFieldSpinner.adapter = labelAdapter

        // The +1 skips "(NO LABEL)". For example, a label field at column index 2 selects position
        // 3. A name not among the columns gives indexOf −1, which selects position 0, "(NO
        // LABEL)".
        labelFieldSpinner.setSelection(fieldValues.indexOf(styleProvider!!.defaultStyle.labelFieldName) + 1)

        if(styleProvider!!.categorizedStyles.size > 0) {
            // The field is read from the first category only. If that name is not a column,
            // indexOf returns −1.
            val firstKey = styleProvider!!.categorizedStyles.keys.first()
            val fieldName = styleProvider!!.categorizedStyles[firstKey]!!.fieldName

            fieldSpinner.setSelection(fieldValues.indexOf(fieldName))
        }

        categoryAdapter = SymbolAttributeAdapter(requireContext(), layer!!.geometryTypeOf(tableName))
        categoryAdapter!!.setDeleteListener(object : SymbolAttributeAdapter.DeleteListener {
            // Removes the row at the list position the adapter reports, then redraws the list.
            override fun onDelete(index: Int) {
                categoryAdapter!!.items.removeAt(index)
                categoryAdapter!!.notifyDataSetChanged()
            }
        })

        // One row per saved category, labelled with its key and showing its stored symbol.
        for(value in styleProvider!!.categorizedStyles.keys) {
            val style = styleProvider!!.categorizedStyles[value]!!
            categoryAdapter!!.items.add(SymbolItem(requireContext(), style.symbol, layer!!.geometryTypeOf(tableName), value))
        }
        categorizedStyleList.adapter = categoryAdapter

        singleValueButton.setOnClickListener { onSingleSymbolClick(it) }
        addCategoryButton.setOnClickListener { onAddCategoryClick(it) }
        categorizeButton.setOnClickListener { onCategorizeClick(it) }
        clearCategoriesButton.setOnClickListener { onClearCategoriesClick(it) }

        val builder = AlertDialog.Builder(context)

        builder.setTitle("Shapefile Symbol")
        builder.setView(form)

        val dialog = builder.create()
        dialog.setOnShowListener { clearDialogFlags(dialog, it) }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), buttonListener)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), buttonListener)

        return dialog
    }

    /**
     * Adds one row with the default symbol for each value of the selected field that no row
     * already has as its label. Existing rows keep their symbols, and running it again adds no
     * duplicates. For example, with rows "A" and "B" and values A, B, C, only C is added. It does
     * nothing when the spinner has no selection (−1).
     */
    private fun addCategoriesFromField() {
        val selectedFieldIndex = fieldSpinner.selectedItemPosition

        if(selectedFieldIndex < 0)
            return

        val fieldName = fieldAdapter.getItem(selectedFieldIndex) ?: ""
        val fieldValues = layer!!.valuesOf(tableName, fieldName)

        for(value in fieldValues) {
            if (categoryAdapter!!.items.all { it.label != value }) {
                categoryAdapter!!.items.add(
                    SymbolItem(requireContext(),
                        Symbol.defaultSymbol(),
                        layer!!.geometryTypeOf(tableName),
                        value))
            }
        }

        categoryAdapter!!.notifyDataSetChanged()
    }

    private fun clearCategories() {
        categoryAdapter!!.items.clear()
        categoryAdapter!!.notifyDataSetChanged()
    }

    private fun addEmptyCategory() {
        // Appends a row with an empty label and a new Symbol().
        categoryAdapter!!.items.add(SymbolItem(requireContext(), Symbol(), layer!!.geometryTypeOf(tableName), ""))
        categoryAdapter!!.notifyDataSetChanged()
    }

    /**
     * Opens the picker on the current default symbol. A null result leaves the symbol as it is.
     * Otherwise the symbol replaces the provider's default and the button image is redrawn from
     * it.
     */
    private fun pickSingleSymbol() {
        val fragmentManager = parentFragmentManager

        SymbolDialogs.showSymbolPicker(
            fragmentManager,
            layer!!.geometryTypeOf(tableName),
            styleProvider!!.defaultStyle.symbol, object : SymbolDialogs.SymbolListener{
                override fun onSymbolSelected(symbol: Symbol?) {
                    if(symbol == null) return
                    styleProvider!!.defaultStyle.symbol = symbol
                    singleValueButton.setImageBitmap(styleProvider!!.defaultStyle.symbol.toBitmap(layer!!.geometryTypeOf(tableName)))
                }
            })
    }

    private val buttonListener = DialogInterface.OnClickListener { di, i ->
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Cleared first so that rows deleted from the list do not survive the rebuild
                // below.
                styleProvider!!.categorizedStyles.clear()
                styleProvider!!.labelFieldName = labelAdapter.getItem(labelFieldSpinner.selectedItemPosition) ?: ""
                // The placeholder entry stands for no label and is stored as an empty string. The
                // same value is copied to the default style.
                if(styleProvider!!.labelFieldName == "(NO LABEL)") {
                    styleProvider!!.labelFieldName = ""
                }
                styleProvider!!.defaultStyle.labelFieldName = styleProvider!!.labelFieldName

                // Categorized mode turns each row into a CategorizedStyle keyed by its label. If
                // two rows share a label, the later row overwrites the earlier one.
                if(styleModeSpinner.selectedItemPosition == 1) {
                    // Returns before save(). By this point the in-memory categories are already
                    // cleared and the label field is set, but neither is written.
                    if(fieldSpinner.selectedItemPosition < 0) {
                        Toast.makeText(context, "Categorized style field not selected", Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    styleProvider!!.fieldName = fieldAdapter.getItem(fieldSpinner.selectedItemPosition) ?: ""

                    for (value in categoryAdapter!!.items) {
                        styleProvider!!.categorizedStyles[value.label] = CategorizedStyle(
                            layer!!.sourceName,
                            tableName,
                            styleProvider!!.fieldName,
                            value.label,
                            value.symbol,
                            styleProvider!!.labelFieldName)
                    }
                }
                else {
                    // Single mode clears the field name and leaves the categories empty.
                    styleProvider!!.fieldName = ""
                }

                // Called only after every provider field for the chosen mode is set.
                styleProvider!!.save()
                // Refreshes the map tiles so the saved style is drawn. It does nothing when no map
                // layer or map canvas exists.
                AppUtils.getMapLayer()?.mapCanvas?.refresh()

                // Runs only on the OK path, after saving and refreshing the map.
                dismissedCallback(layer!!)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                di.dismiss()
            }
        }
    }

    private fun onSingleSymbolClick(view: View?) {
        pickSingleSymbol()
    }

    private fun onAddCategoryClick(view: View?) {
        addEmptyCategory()
    }

    private fun onCategorizeClick(view: View?) {
        addCategoriesFromField()
    }

    private fun onClearCategoriesClick(view: View?) {
        clearCategories()
    }

    // Clearing these flags lets the soft keyboard appear inside the dialog
    private fun clearDialogFlags(dialog: AlertDialog, dialogInterface:  DialogInterface) {
        val window = dialog.window
        window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    companion object {
        /**
         * Sets the layer, table and callback on the instance directly. It also stores the layer id
         * and table name as arguments, so that a re-created fragment can look the layer up again.
         */
        fun create(layer: RasterTileLayer, tableName: String, dismissed: (RasterTileLayer) -> Unit): SymbolStyleDialog {
            val dialog = SymbolStyleDialog()

            dialog.dismissedCallback = dismissed
            dialog.layer = layer
            dialog.tableName = tableName
            val args = Bundle()
            args.putString("layer", layer.id)
            args.putString("table", tableName)
            dialog.arguments = args

            return dialog
        }
    }
}
