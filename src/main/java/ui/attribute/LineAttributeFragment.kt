/*
 * Records points into line features of one layer. The user either names a new line or picks an
 * existing one in a spinner. A child AttributeListFragment edits that line's attributes. Every
 * spinner selection sets the editor's itemId, refreshes it and stores the uuid under "prev_line",
 * so the next opening preselects that line. savePoint either creates and saves a new feature or
 * adds the point to the selected one. It then saves the editor's values against that feature and
 * gives feedback by toast, dialog or vibration.
 */
package ui.attribute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import antenna.GeoPoint
import app.localdb.ProjectType
import app.localdb.getWqType
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.Config
import app.storage.MediaMode
import app.storage.ViewIds
import app.storage.showToast
import app.ui.AttributeListFragment
import app.ui.MapEvents
import app.model.AdditionalData
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import dialogs.ConfirmDialog
import np.com.softwel.nwash_wq.R

class LineAttributeFragment: BaseAttributeFragment() {
    private var featureId: String = ""
    private var enabled: Boolean = false

    var adapter: ArrayAdapter<Feature>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // layer_id is required and the `!!` throws if it is absent; feature_id is optional, and
        // empty means no line was requested.
        layerId = requireArguments().getString("layer_id")!!
        featureId = requireArguments().getString("feature_id") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record_line, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh editor is created each time the view is built and hosted in the child container,
        // so it lives with this fragment's view.
        editor = AttributeListFragment.factory.create(layerId)
        val ft = childFragmentManager.beginTransaction()
        ft.replace(R.id.attrFragmentContainer, editor!!).commit()


        view.findViewById<RadioGroup>(ViewIds.rgLineSource).setOnCheckedChangeListener { group, checkedId ->
            onSourceToggled(group, checkedId)
        }
        view.findViewById<Spinner>(ViewIds.spinnerLines).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The item is read from the spinner's current position rather than the callback's
                // position argument; a null feature gives a null itemId, which clears the editor.
                val feature = adapter?.getItem(
                    this@LineAttributeFragment.view!!.findViewById<Spinner>(
                        ViewIds.spinnerLines
                    ).selectedItemPosition
                )
                val uuid = feature?.uuid
                editor?.itemId = uuid
                editor?.update()
                AppUtils.defaultPreferences.edit().putString("prev_line", uuid).apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                editor?.itemId = null
                editor?.update()
            }

        }

        // The adapter must exist before indexOfFeature runs below, because that method
        // dereferences it with `!!`.
        populateSpinner()

        // An explicit feature_id takes precedence; only when it is empty is the stored "prev_line"
        // used. For example, feature_id "abc" selects abc even if "prev_line" holds "xyz".
        val prevLineId = featureId.ifEmpty { AppUtils.defaultPreferences.getString("prev_line", "")!! }
        // The remembered line is used only if it still exists in this layer. Otherwise the form
        // switches to a new line with a generated name.
        if(prevLineId.isNotEmpty() && indexOfFeature(prevLineId) != -1 ){
            view.findViewById<RadioButton>(ViewIds.rbNewLine).isChecked = false
            view.findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked = true
            view.findViewById<Spinner>(ViewIds.spinnerLines).visibility = View.VISIBLE
            view.findViewById<EditText>(ViewIds.etLineName).visibility = View.GONE
            view.findViewById<Spinner>(ViewIds.spinnerLines).setSelection(
                indexOfFeature(prevLineId)
            )
        }else{
            view.findViewById<RadioButton>(ViewIds.rbNewLine).isChecked = true
            view.findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked = false
            view.findViewById<EditText>(ViewIds.etLineName).setText(generateFeatureName())
        }

        val project = ProjectDb.currentInstance()
        val projectType = if(project != null) project.getWqType() else null

        // Inputs are enabled only for TubeWell projects. They stay disabled for other types and
        // when there is no current project.
        if(projectType == ProjectType.TubeWell)
            setInputEnabled(true)
        else
            setInputEnabled(false)
    }

    override fun savePoint(pt: GeoPoint, additionalData: AdditionalData?): Boolean {
        val layer = Layer.findLayer(layerId)
        // Only a POINT geometry is rejected here. An unknown layer (null) passes this check.
        if(layer?.geometryType == GeometryType.POINT){
            Toast.makeText(
                context,
                "Incorrect layer type",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        val tvNotes: EditText? = view?.findViewById(ViewIds.etNotes)
        val notes: String = tvNotes?.text.toString().orEmpty()

        if(view?.findViewById<RadioButton>(ViewIds.rbNewLine)?.isChecked == true){
            //create feature
            val tvName: EditText? = view?.findViewById(ViewIds.etLineName)
            val name: String = tvName?.text.toString().orEmpty()
            // The duplicate-name check covers only features of this layer, whereas
            // generateFeatureName checks names across all features.
            val existingFeature = Layer.findFeatures(layerId).find { it.name == name}

            if(name.isBlank()){
                showToast(this, getString(R.string.enter_name))
                return false
            }
            if(existingFeature != null){
                showToast(this, getString(R.string.line_exists, name))
                return false
            }

            // The feature is saved before setPoint and before the editor saves, so it has a stored
            // record and its uuid is ready when the point and attributes attach to it.
            val feature = Feature(-1, layerId = layerId, name = name, remarks = notes)
            feature.save()
            feature.setPoint(pt, additionalData)
            AppUtils.mapLayer?.featureStore?.add(feature)

            //attributes
            editor?.itemId = feature.uuid
            editor?.saveValues(false)

            // After creation the form switches to existing-line mode with the new line listed, so
            // later points are added to it instead of creating more lines.
            populateSpinner()
            view?.findViewById<RadioButton>(ViewIds.rbExistingLine)?.isChecked = true
            view?.findViewById<EditText>(ViewIds.etLineName)?.visibility = View.GONE
            view?.findViewById<Spinner>(ViewIds.spinnerLines)?.visibility = View.VISIBLE

            //media exists
            val popup = when(Config.mediaMode){
                MediaMode.ALWAYS -> true
                MediaMode.IF_MEDIA -> {
                    val layer = Layer.findLayer(feature.layerId!!)
                    layer?.attachments!!.any {
                        it.mediaType == MediaType.AUDIO || it.mediaType == MediaType.PHOTO || it.mediaType == MediaType.VIDEO
                    }
                }
                else -> false
            }

            if(Config.vibrationEnabled) AppUtils.vibrate()

            if(popup){
                val dialog = ConfirmDialog.newInstance(
                    R.string.feature_recorded,
                    R.string.feature_recorded_msg,
                    R.string.yes, R.string.no, true )
                // Confirming sends a "FEATURE||layerId||uuid" event to the map activity, if one is
                // still referenced, and returning true lets the dialog proceed.
                dialog.setPositiveCondition {
                    AppUtils.mapLayer?.activityRef?.get()?.handleMapEvent(
                        MapEvents.FACTORY.create("FEATURE||${feature.layerId}||${feature.uuid}")
                    )
                    return@setPositiveCondition true
                }
                dialog.show(parentFragmentManager, null)
            }
            else {
                Toast.makeText(
                    context,
                    R.string.point_recorded,
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The new feature is located by uuid and selected, so the spinner and the editor point
            // at it rather than at whatever populateSpinner picked.
            for(i in 0 until adapter!!.count){
                if(adapter!!.getItem(i)!!.uuid == feature.uuid){
                    view?.findViewById<Spinner>(ViewIds.spinnerLines)?.setSelection(i)
                    break
                }
            }
            return true
        }
        else{
            //save to feature
            val spinner = view?.findViewById<Spinner>(ViewIds.spinnerLines)
            // A negative position, which is how Spinner reports no selection, rejects the save.
            if(spinner!!.selectedItemPosition < 0 ){
                showToast(this, getString(R.string.select_line))
                return false
            }
            val feature = adapter?.getItem(spinner.selectedItemPosition)
            if(feature == null){
                showToast(this, getString(R.string.select_line))
                return false
            }
            // The notes replace the feature's existing note. saveValues relies on the editor's
            // itemId having been set earlier by the spinner selection.
            feature.setNote(notes)
            feature.save()
            feature.setPoint(pt, additionalData)
            AppUtils.mapLayer?.featureStore?.add(feature)
            editor?.saveValues(false)

            Toast.makeText(
                context,
                R.string.point_recorded,
                Toast.LENGTH_SHORT
            ).show()
            if(Config.vibrationEnabled) AppUtils.vibrate()
            return true
        }
    }

    /**
     * Each call on the view goes through `view?`, so before the view exists only the flag and the
     * editor are affected.
     */
    override fun setInputEnabled(enabled: Boolean) {
        this@LineAttributeFragment.enabled = enabled

        view?.findViewById<ConstraintLayout>(ViewIds.lineInputLayout)?.isEnabled = enabled
        view?.findViewById<RadioButton>(ViewIds.rbExistingLine)?.isEnabled = enabled
        view?.findViewById<RadioButton>(ViewIds.rbNewLine)?.isEnabled = enabled
        view?.findViewById<EditText>(ViewIds.etNotes)?.isEnabled = enabled
        view?.findViewById<EditText>(ViewIds.etLineName)?.isEnabled = enabled
        view?.findViewById<Spinner>(ViewIds.spinnerLines)?.isEnabled = enabled
        editor?.setInputsEnabled(enabled)
    }

    /**
     * The editor gets the selected line's uuid only in existing-line mode with a valid selection.
     * Otherwise it gets null, so a new line starts with no loaded attributes.
     */
    fun applyLineSelection() {
        val useExisting = view!!.findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked
        val itemId = if(useExisting){
            val spinner = view?.findViewById<Spinner>(ViewIds.spinnerLines)
            if(spinner!!.selectedItemPosition >= 0 ){
                val feature = adapter?.getItem(spinner.selectedItemPosition)
                feature?.uuid
            }else
                null
        }else
            null
        editor?.itemId = itemId
        editor?.update()
    }

    /**
     * By default the last feature is selected, for example index 2 of three features. With
     * activeFeature, its index is used, or -1 if it is not found; an empty layer also gives -1.
     * Each call replaces the adapter object.
     */
    fun populateSpinner(activeFeature: Feature? = null){
        val features: List<Feature> =  Layer.findFeatures(layerId)

        //find last feature
        var index = features.size - 1
        if( activeFeature != null) {
            val f = features.firstOrNull { it.uuid == activeFeature.uuid }
            index = if(f != null) features.indexOf(f) else -1
        }

        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, features)
        view?.findViewById<Spinner>(ViewIds.spinnerLines)?.adapter = adapter
        view?.findViewById<Spinner>(ViewIds.spinnerLines)?.setSelection(index)
    }

    /**
     * Switches which input is visible, then points the editor at the current choice. Existing mode
     * reloads the list first, so lines created elsewhere appear.
     */
    private fun onSourceToggled(grp: RadioGroup?, checkedId: Int) {
        val useExisting = view!!.findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked
        view?.findViewById<EditText>(ViewIds.etLineName)?.visibility = if(useExisting) View.GONE else View.VISIBLE
        view?.findViewById<Spinner>(ViewIds.spinnerLines)?.visibility = if(useExisting) View.VISIBLE else View.GONE
        if(useExisting){
            populateSpinner()
        }

        // Any exception from applyLineSelection, such as the `!!` on a missing view, is printed
        // rather than propagated.
        try {
            applyLineSelection()
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Returns null on any failure, for example a missing view or an invalid position given to the
     * adapter.
     */
    fun getSelectedFeature() = try{
        adapter?.getItem(view!!.findViewById<Spinner>(ViewIds.spinnerLines).selectedItemPosition)
    }catch(e: Exception){
        null
    }

    /**
     * Linear scan by uuid that returns -1 when absent; it throws if populateSpinner has not yet
     * set the adapter.
     */
    fun indexOfFeature(uuid: String): Int {
        for(i in 0 until adapter!!.count){
            if(adapter!!.getItem(i)!!.uuid == uuid){
                return i
            }
        }
        return -1
    }

    /**
     * Tries "<layer name> 1", "<layer name> 2" and so on until a name is unused among all features
     * of every layer. For example, with "Main 1" and "Main 3" taken, it returns "Main 2".
     */
    fun generateFeatureName(): String {
        val layer= Layer.findLayer(layerId)!!
        val name = layer.name
        val features = Feature.all()

        var i = 1
        while(true){
            val newName = "$name $i"
            val existingFeature = features.find { it.name == newName }
            if(existingFeature == null)
                return newName
            i++
        }
    }

    companion object {
        /**
         * layerId is set directly and also stored in the arguments, which onCreate reads again, so
         * the value survives when the system recreates the fragment.
         */
        fun create(layerId: String, featureId: String): LineAttributeFragment {
            val fragment = LineAttributeFragment()
            // Pass parameters to bundle
            val args = Bundle().apply {
                putString("layer_id", layerId)
                putString("feature_id", featureId)
            }
            fragment.layerId = layerId
            fragment.arguments = args
            return fragment
        }
    }
}
