/*
 * Lets the user define or edit a project attribute as a DocumentField, made of a name, a FieldType
 * picked from a spinner and, for the type at spinner position 2, a list of option values. A
 * companion factory prepares either an add instance or an edit instance carrying the field and
 * callbacks. onCreateDialog builds and prefills the view and creates the AlertDialog, and onStart
 * then rewires its buttons. Save and delete checks run in companion functions that take the
 * fragment and read its views and adapter. They write through ProjectDb.current and
 * DocumentField.save() before calling onAdded or onDeleted.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TableLayout
import androidx.fragment.app.DialogFragment
import app.layers.OptionsListAdapter
import app.project.DocumentField
import app.project.FieldType
import app.project.ProjectDb
import app.storage.showToast
import np.com.softwel.nwash_wq.R

class AttributeEditorFragment : DialogFragment() {

    // region Variable Declarations
    // View Elements
    lateinit var optionsListAdapter: OptionsListAdapter
    /**
     * Holds the option list and is visible only while the type spinner sits at position 2.
     */
    lateinit var OptionsView: TableLayout
    lateinit var lstOptions: ListView
    lateinit var btnAddOption: ImageButton
    lateinit var spnAttrType: Spinner
    lateinit var txtAttrName: EditText
    var editMode = false

    // Functional Elements
    companion object {
        /**
         * Builds an editor for an existing field. With addMode false, onCreateDialog adds Save and
         * Delete buttons, and saving updates the stored record with the same name instead of
         * creating a new one.
         */
        fun newEditInstance(field: DocumentField, onAdded: (DocumentField) -> Unit, onDeleted: (DocumentField) -> Unit): AttributeEditorFragment {
            return AttributeEditorFragment().apply {
                this.selectedAttribute = field
                this.addMode = false
                this.onAdded = onAdded
                this.onDeleted = onDeleted
                editMode = true
            }
        }

        /**
         * Leaves addMode at its default of true and selectedAttribute null. The dialog therefore
         * starts empty with name and type editable, and onDeleted stays the no-op default.
         */
        fun newAddInstance(onAdded: (DocumentField) -> Unit): AttributeEditorFragment {
            return AttributeEditorFragment().apply {
                this.onAdded = onAdded
            }
        }
        // endregion

        // region Event Handlers
        private fun showAddOptionDialog(fragment: AttributeEditorFragment, view: View) {
            // Only the final branch of the validator adds the value to the adapter; blank or
            // duplicate input shows a toast and returns false.
            TextInputDialog
                .create(fragment.getString(R.string.add_option), fragment.getString(R.string.enter_option_value), "", fragment.getString(R.string.add), fragment.getString(
                    R.string.cancel
                ), true, true).apply {
                    setPositiveValidator { name ->
                        when {
                            name.isBlank() -> {
                                fragment.showToast("Please enter a value.")
                                false
                            }
                            // contains is an exact, case-sensitive match, so "Yes" and "yes" can
                            // both be added, whereas attribute names are compared ignoring case.
                            fragment.optionsListAdapter.items.contains(name) -> {
                                fragment.showToast(fragment.getString(R.string.option_exists))
                                false
                            }
                            else -> {
                                fragment.optionsListAdapter.items.add(name)
                                fragment.optionsListAdapter.notifyDataSetChanged()
                                true
                            }
                        }
                    }
                }.show(fragment.requireActivity().supportFragmentManager, null )
        }
        private fun confirmDeleteAttribute(fragment: AttributeEditorFragment, view: View) {
            // Reached only from the neutral button, which onCreateDialog adds in edit mode, where
            // newEditInstance has set selectedAttribute for the !! below.
            ConfirmDialog.Factory.createWithText("Delete Project Attribute", "Are you sure?", "Yes", "No").apply {
                setPositiveCondition {
                    // The field goes to the caller through onDeleted and the editor closes;
                    // nothing is removed from ProjectDb here.
                    fragment.onDeleted.invoke(fragment.selectedAttribute!!)
                    fragment.dismiss()
                    true
                }
            }.show(fragment.parentFragmentManager, "")
        }
        /**
         * Both branches compare names after trimming and ignoring case, so a stored " Depth "
         * matches a typed "depth". The dialog is dismissed only after a successful save.
         */
        private fun onSaveClicked(fragment: AttributeEditorFragment, d: AlertDialog, view: View) {
            val trimmedName = fragment.txtAttrName.text.toString().trim()

            if (!fragment.addMode) {
                // In edit mode the name box is disabled and prefilled with the selected field's
                // name, so this lookup finds that field's record by name rather than using
                // selectedAttribute directly.
                val existingProjectAttributeDefinition = ProjectDb.current!!.getAttributes().firstOrNull { it.name.trim().equals(trimmedName, ignoreCase = true) }
                if (existingProjectAttributeDefinition != null) {
                    // Modify the record 
                    existingProjectAttributeDefinition.apply {
                        // The untrimmed text is written back, although the lookup used the trimmed
                        // value trimmedName.
                        name = fragment.txtAttrName.text.toString()
                        dataType = fragment.spnAttrType.selectedItem as FieldType
                        optionsText = fragment.optionsListAdapter.optionsAsString()
                        // Saving an edit clears any value stored for the attribute.
                        value = ""
                    }.apply {
                        // Save the modified record
                        save()

                        // Notify the caller
                        fragment.onAdded(this)

                        // We are done.
                        d.dismiss()
                    }
                } else {
                    // Shown when no stored attribute has the name in the box, and the dialog stays
                    // open.
                    fragment.showToast(fragment.getString(R.string.attribute_nonexist))
                }
            } else {

                // The attribute name must not be blank
                if (fragment.txtAttrName.text.toString().isBlank()) {
                    // Show toast and return
                    fragment.showToast(fragment.getString(R.string.enter_attr_name))
                } else {
                    // Check to see if the name already exists
                    if (ProjectDb.current!!.getAttributes().count { it.name.trim().equals(trimmedName, ignoreCase = true) } > 0) {
                        // Has been used to create another record, thus is not allowed.
                        fragment.showToast(fragment.getString(R.string.attribute_exists, fragment.txtAttrName.text.toString()))
                    } else {
                        // Save
                        DocumentField(
                            trimmedName,
                            "",
                            fragment.spnAttrType.selectedItem as FieldType,
                            fragment.optionsListAdapter.optionsAsString(),
                            false,
                            0
                        ).apply {
                            // Save
                            save()

                            // Notify the caller
                            fragment.onAdded(this)

                            // We are done.
                            d.dismiss()
                        }
                    }
                }
            }
        }
        /**
         * Cancel is wired by hand because onStart replaces the builder's listener on this button
         * too.
         */
        private fun onCancelClicked(d: AlertDialog, view: View) {
            d.dismiss()
        }
    }
    // endregion

    var selectedAttribute: DocumentField? = null
    /**
     * Both callbacks default to no-ops, so a fragment built without them can still save or delete
     * without failing.
     */
    var onAdded: ((field: DocumentField) -> Unit) = {}
    var onDeleted: ((field: DocumentField) -> Unit) = {}
    /**
     * Defaults to true; only newEditInstance sets it to false, and it decides both the buttons and
     * the save path.
     */
    private var addMode: Boolean = true

    // region Dialog Override
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A fresh adapter on every build means the list holds only options copied from
        // selectedAttribute plus those added in this dialog.
        optionsListAdapter  = OptionsListAdapter(requireContext(), arrayListOf())

        // Inflate the layout
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_attribute_editor, null, false)
        OptionsView = view.findViewById(R.id.OptionsView)
        lstOptions = view.findViewById(R.id.lstOptions)
        btnAddOption = view.findViewById(R.id.btnAddOption)
        spnAttrType = view.findViewById(R.id.spnAttrType)
        txtAttrName = view.findViewById(R.id.txtAttrName)

        // Show hide the options
        OptionsView.visibility = View.GONE

        // Set the adapter
        lstOptions.adapter = optionsListAdapter

        // Add Option Button Click Event
        btnAddOption.setOnClickListener {
            showAddOptionDialog(this, it)
        }

        // Bind to enum values
        spnAttrType.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, FieldType.values())

        // Attribute Type Selection Changed
        spnAttrType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, selectedIndex: Int, p3: Long) {
                // Position 2 is the options entry. The prefill below maps TEXT to 0, NUMERIC to 1
                // and every other type to 2, so both rely on FieldType.values() keeping that
                // order.
                if (selectedIndex == 2) {
                    OptionsView.visibility = View.VISIBLE
                } else {
                    OptionsView.visibility = View.GONE
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        // Only an edit instance carries a selected field, so only an edit instance gets prefilled.
        if (selectedAttribute != null) {
            txtAttrName.setText(selectedAttribute?.name ?: "")
            when (selectedAttribute?.dataType) {
                FieldType.TEXT -> {
                    spnAttrType.setSelection(0)
                }
                FieldType.NUMERIC -> {
                    spnAttrType.setSelection(1)
                }
                else -> {
                    spnAttrType.setSelection(2)
                    // Set directly as well, since the visibility should not depend on the
                    // selection listener firing for a programmatic setSelection.
                    OptionsView.visibility = View.VISIBLE
                }
            }

            //Do not allow changing name and type
            txtAttrName.isEnabled = false
            // Name and type are locked, so an edit can change only the options.
            spnAttrType.isEnabled = false

            // Copies the field's existing options into the adapter so that optionsAsString() on
            // save writes back the full list.
            selectedAttribute
                ?.options
                ?.forEach {
                    optionsListAdapter.items.add(it)
                }
        }
        
        // Prepare the dialog builder instance
        val dlgBuilder = AlertDialog.Builder(context)

        // Set the customized view
        dlgBuilder.setView(view)

        // Set appropriate texts per content
        if (addMode) {
            dlgBuilder.setTitle(getString(R.string.add_project_attribute))
            // The null listeners only make the buttons appear; onStart attaches the real handlers.
            dlgBuilder.setPositiveButton(getString(R.string.add), null)
            // Re-enables the name box in case the prefill above disabled it.
            txtAttrName.isEnabled = true
        } else {
            dlgBuilder.setTitle(getString(R.string.edit_project_attribute))
            dlgBuilder.setPositiveButton(getString(R.string.save), null)
            dlgBuilder.setNeutralButton(getString(R.string.delete), null)
        }
        dlgBuilder.setNegativeButton(getString(R.string.cancel), null)

        // And, return the dialog
        return dlgBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        //safety check
        if (dialog == null) {
            // Without a dialog there are no buttons to wire.
            return
        }

        // get the Ok, Cancel and Delete buttons
        val d: AlertDialog = dialog as AlertDialog
        // The buttons exist only once the dialog is shown, which is why they are fetched here
        // rather than in onCreateDialog. Replacing their listeners means a click no longer closes
        // the dialog by itself; it closes only where dismiss() is called.
        val positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE)
        // The neutral button is the Delete button that onCreateDialog adds in edit mode.
        val deleteButton = d.getButton(AlertDialog.BUTTON_NEUTRAL)

        // Handle click on deleteButton button
        deleteButton.setOnClickListener {
            confirmDeleteAttribute(this, it)
        }

        // Handle click on positive button
        positiveButton.setOnClickListener {
            // Passes the dialog in so onSaveClicked can dismiss it only after validation and the
            // save succeed.
            onSaveClicked(this, d, it)
        }

        // Handle click on negative button
        negativeButton.setOnClickListener {
            onCancelClicked(d, it)
        }
    }
    // endregion

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
