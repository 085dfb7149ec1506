/*
 * Shows a dialog where the user narrows a lab choice by province, then district, then lab, and
 * passes the chosen Lab to onLabSelected. Every list comes from one LocalDataCache, loaded from
 * ProjectDatabaseHelper when the dialog is built. Choosing a province rebuilds the district list,
 * which in turn rebuilds the lab list, so the three spinners stay in step.
 */
package dialogs2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.localdb.CodeName
import app.localdb.Lab
import app.localdb.LocalDataCache
import app.localdb.ProjectDatabaseHelper
import app.localdb.Region
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R

class LabSelectDialog : DialogFragment() {

    lateinit var layout: View
    val views = mutableMapOf<Int, View>()
    private var localData = LocalDataCache()

    /**
     * Called only from the Select button, and only with a non-null lab. The default does nothing,
     * so the caller must assign it before the dialog is shown to receive the choice.
     */
    var onLabSelected: ((Lab) -> Unit) = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater

        layout = inflater.inflate(R.layout.dialog_select_lab, null, false)
        builder.setView(layout)

        builder.setNegativeButton("Close", null)
        builder.setPositiveButton("Select", null)

        // Must run before the adapters below are built, because the refresh methods read this
        // field. Moved after them, they would fill the spinners from the empty cache.
        localData = ProjectDatabaseHelper(requireActivity()).loadAllLocalData()

        layout.findViewById<Spinner>(ViewIds.spinnerProvince).adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                localData.provinces
            )

        // Fills districts and labs once for the province selected at start, so the dialog opens
        // with all three spinners populated.
        refreshDistricts()

        layout.findViewById<Spinner>(ViewIds.spinnerProvince)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long
            ) {
                refreshDistricts()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        layout.findViewById<Spinner>(ViewIds.spinnerDistrict)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long
            ) {
                refreshLabs()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        val dialog = builder.create()

        // Buttons are wired on show so that "Select" does not dismiss the dialog without a lab
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            positive.setOnClickListener {
                val lab = layout.findViewById<Spinner>(ViewIds.spinnerLab).selectedItem as? Lab

                // Returning without dismissing keeps the dialog open, so the user can pick another
                // district. Only a real Lab ever reaches the callback.
                if (lab == null) {
                    Toast.makeText(requireContext(), "Please select a lab", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                onLabSelected(lab)
                dialog.dismiss()
            }

            negative.setOnClickListener {
                dialog.dismiss()
            }
        }

        return dialog
    }

    /**
     * Reads the province selection, swaps in that province's districts, then calls refreshLabs so
     * the lab list follows the new district selection. When no province is selected, or the item
     * is not a CodeName, the fixed code "00" is looked up instead.
     */
    fun refreshDistricts() {
        val province = layout.findViewById<Spinner>(ViewIds.spinnerProvince).selectedItem as? CodeName
        val code = province?.code ?: "00"

        layout.findViewById<Spinner>(ViewIds.spinnerDistrict).adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                localData.districtsForProvince(code)
            )

        // Must come after the new district adapter is set, because refreshLabs reads the district
        // spinner's current selection.
        refreshLabs()
    }

    /**
     * Works like refreshDistricts one level down: the selected Region's code, or "00" when there
     * is none, picks the labs shown.
     */
    fun refreshLabs() {
        val district = layout.findViewById<Spinner>(ViewIds.spinnerDistrict).selectedItem as? Region
        val code = district?.code ?: "00"

        layout.findViewById<Spinner>(ViewIds.spinnerLab).adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                localData.labsForDistrict(code)
            )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        views.clear()
    }
}
