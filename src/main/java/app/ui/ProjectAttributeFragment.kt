/*
 * Shows the current project's attributes as an editable form in a sidebar fragment and writes them
 * back to the project database. onViewCreated copies the database attributes into a working list
 * and calls rebuildForm, which clears the table and builds a label row and an input row for each
 * attribute. Text watchers and spinner listeners write user input straight into the DocumentField
 * objects and set dirty. Adding, editing or deleting through the editor dialog changes the list
 * and rebuilds the form. Save writes the list and clears dirty, and close asks for confirmation
 * while dirty is set.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.model.MediaType
import app.project.DocumentField
import app.project.FieldType
import app.project.ProjectDb
import app.storage.DensityUtil
import app.storage.ViewIds
import dialogs.AttributeEditorFragment
import np.com.softwel.nwash_wq.R
import java.util.Locale

class ProjectAttributeFragment : BaseMapFragment() {

    // Attributes data
    var attributes = ArrayList<DocumentField>()
    /**
     * Set by any value edit, add, update or delete, and cleared only after saveAttributes returns.
     * onCloseClicked reads it to decide whether to ask before closing.
     */
    var dirty = false

    // The form data
    private var fieldViews = HashMap<String, View>()
    /**
     * These maps are keyed by attribute name and are cleared and refilled on every rebuildForm. A
     * second attribute with the same name replaces the first one's entry.
     */
    private var labelViews = HashMap<String, TextView>()
    private var fieldTypes = HashMap<String, MediaType>()
    private val settingsButtons = HashMap<String, ImageButton>()
    private val requiredMatrix = HashMap<String, Boolean>()
    /**
     * Each entry holds the attribute's label row and its input row, in that order.
     */
    private var rowGroups = HashMap<String, Array<TableRow>>()


    // Edit the attribute properties
    private fun showEditDialog( attr: DocumentField,  view: View) {
        // The update handler removes the original object and appends the edited one, so an edited
        // attribute moves to the end of the list and of the form. The delete handler removes
        // whichever object the dialog passes back. Both handlers mark the form dirty and rebuild
        // it.
        val df = AttributeEditorFragment.newEditInstance( attr,
            { a-> // Update Handler
                attributes.remove(attr)
                attributes.add(a)

                dirty = true
                rebuildForm()
            },
            { a-> // Delete Handler
                attributes.remove(a)

                dirty = true
                rebuildForm()
            })
        df.show(parentFragmentManager, "")

    }

    // Drops spaces and characters that do not belong in an e-mail address
    private val emailFilter = InputFilter { source, start, end, dest, dstart, dend ->
        val specialCharacters = "-_.@".toCharArray()
        for (i in start until end) {
            if (source[i] == ' ')
                return@InputFilter (source.toString().replace(source[i].toString(), ""))
            if (!source[i].isLetterOrDigit() && !specialCharacters.contains(source[i]))
                return@InputFilter (source.toString().replace(source[i].toString(), ""))
        }
        return@InputFilter null
    }


    // Allows letters, digits and a few punctuation characters
    private val nameFilter = InputFilter { source, start, end, dest, dstart, dend ->
        val specialCharacters = " -_,.".toCharArray()
        for (i in start until end) {
            if (!source[i].isLetterOrDigit() && !specialCharacters.contains(source[i]))
                return@InputFilter (source.toString().replace(source[i].toString(), ""))
        }
        return@InputFilter null
    }

    /**
     * While the form is dirty, "Yes" minimizes the sidebar without saving and "No" leaves the form
     * open with its edits. When nothing has changed, the sidebar closes at once.
     */
    private fun onCloseClicked( view: View) {
        if (dirty) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setIcon(R.drawable.ic_warning_black_36dp)
            builder.setTitle("Project Attributes")
            builder.setMessage("Close without saving changes?")
            builder.setPositiveButton("Yes") { dialog, whichButton ->
                onCloseConfirmed(dialog, whichButton)
            }
            builder.setNegativeButton("No", null)
            builder.show()
        } else {
            // sidebarListener must be set by this point, or the !! throws.
            sidebarListener!!.onMinimize()
        }
    }

    private fun onCloseConfirmed( dialog: DialogInterface,  which: Int) {
        sidebarListener!!.onMinimize()
    }

    /**
     * The new attribute is appended to the end of the list and the form. It reaches the database
     * only when Save is pressed.
     */
    private fun onAddClicked( view: View) {
        AttributeEditorFragment.newAddInstance { a->
            attributes.add(a)
            // Update the U/I
            dirty = true
            rebuildForm()
        }.show(requireActivity().supportFragmentManager, null)
    }

    /**
     * The whole working list is passed to the database. If saveAttributes throws, no toast is
     * shown and dirty stays set.
     */
    private fun onSaveClicked( view: View) {
        // Save attribute values to the database
        val db = ProjectDb.current!!
        db.saveAttributes(attributes)

        Toast.makeText(this.context, R.string.saved, Toast.LENGTH_SHORT).show()
        dirty = false
    }

    /**
     * The input widget is chosen by dataType. Field names decide the keyboard and the parsing. The
     * when has no else branch, so these branches cover every FieldType.
     */
    fun createInputView( field: DocumentField): View {
        return when (field.dataType) {
            FieldType.TEXT -> {
                val view = EditText(context)
                // The match is case-insensitive, so "Contact Email" gets the e-mail keyboard.
                // applyFilters uses the same test to pick emailFilter.
                if (field.name.uppercase(Locale.ROOT).contains("EMAIL")) {
                    view.inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                view.setText(field.value.trim())
                view
            }
            FieldType.OPTIONS -> {
                val view = Spinner(context)
                val adapter = ArrayAdapter<String>(requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    field.options)

                view.adapter = adapter
                view.setSelection(field.options.indexOf(field.value))
                view
            }
            FieldType.NUMERIC -> {
                val view = EditText(context)
                // "WORK AUTHORIZATION" is tested before "PHONE", so a name containing both gets
                // integer handling. A stored value that does not parse, such as "12.0" here, is
                // shown as empty text.
                if (field.name.uppercase(Locale.ROOT).contains("WORK AUTHORIZATION")) {
                    view.inputType = InputType.TYPE_CLASS_NUMBER
                    view.setText(field.value.toIntOrNull()?.toString() ?: "")
                }
                else if (field.name.uppercase(Locale.ROOT).contains("PHONE")) {
                    view.inputType = InputType.TYPE_CLASS_NUMBER
                    // The value is shown through Long parsing, so a stored "0123" is displayed as
                    // "123".
                    view.setText(field.value.toLongOrNull()?.toString() ?: "")
                }
                else {
                    view.inputType = InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL
                    // The value is shown through Double parsing, so a stored "5" is displayed as
                    // "5.0" and text that does not parse is shown as empty.
                    view.setText(field.value.toDoubleOrNull()?.toString() ?: "")
                }
                view
            }
        }
    }

    /**
     * Setting filters replaces any filters already on the view. A limit of zero or less means no
     * length cap; otherwise the character filter runs first and the LengthFilter then caps the
     * result at limit characters.
     */
    fun applyFilters(fieldName: String, tv: EditText, limit: Int) {
        var filter: InputFilter

        if (fieldName.uppercase(Locale.ROOT).contains("EMAIL"))
            filter = emailFilter
        else
            filter = nameFilter


        if (limit <= 0)
            tv.filters = arrayOf<InputFilter>(filter)
        else
            tv.filters = arrayOf<InputFilter>(filter, InputFilter.LengthFilter(limit))
    }


    /**
     * requireView is called here, so this must run only while the view exists. Each listener
     * captures the attribute object itself, so edits change the objects held in attributes.
     */
    @SuppressLint("SetTextI18n")
    fun rebuildForm() {
        // Create the screen
        fieldViews.clear()
        labelViews.clear()
        fieldTypes.clear()
        settingsButtons.clear()
        requiredMatrix.clear()
        rowGroups.clear()

        val table = requireView().findViewById<TableLayout>(ViewIds.attributeTable)
        // The old rows are dropped along with their listeners. Nothing from a previous build is
        // reused.
        table.removeAllViews()

        for( attr in attributes )
        {
            // Create controls for this row
            val nameLabel = TextView(context)
            nameLabel.text = attr.name.trim()
            // Required attributes are marked by a red label.
            if (attr.required)
                nameLabel.setTextColor(Color.RED)
            else
                nameLabel.setTextColor(Color.BLACK)
            val settingsButton = ImageButton(context, null, android.R.style.Widget_DeviceDefault_Button_Borderless_Small)
            settingsButton.setImageResource(R.drawable.ic_settings_black_24dp)
            settingsButton.maxWidth = DensityUtil.dpToPx(40)
            settingsButton.maxHeight = DensityUtil.dpToPx(40)
            settingsButton.minimumWidth = DensityUtil.dpToPx(40)
            settingsButton.minimumHeight = DensityUtil.dpToPx(40)
            settingsButton.setPadding(DensityUtil.dpToPx(5), DensityUtil.dpToPx(5), DensityUtil.dpToPx(5), DensityUtil.dpToPx(5))

            val inputView = createInputView(attr)

            // Create the row for this attribute
            val row1 = TableRow(context)
            row1.addView(nameLabel)
            row1.addView(settingsButton)
            val row2 = TableRow(context)
            row2.addView(inputView)

            // Add the row to the table
            table.addView(row1)
            table.addView(row2)

            // Format the row
            (inputView.layoutParams as TableRow.LayoutParams).span = 2
            val labelParams = nameLabel.layoutParams as TableRow.LayoutParams
            labelParams.gravity = Gravity.CENTER_VERTICAL

            fieldViews[attr.name] = inputView
            labelViews[attr.name] = nameLabel
            settingsButtons[attr.name] = settingsButton
            rowGroups[attr.name] = arrayOf(row1, row2)
            requiredMatrix[attr.name] = attr.required


            // Handle settings button
            settingsButton.setOnClickListener { v-> showEditDialog(attr, v) }
            val db = ProjectDb.current!!

            // In a locked project the settings button is hidden, so attribute definitions cannot
            // be edited, but values can still be typed.
            if (db.isLocked())
                settingsButton.visibility = View.GONE


            if (inputView is EditText)
            {
                // The watcher is attached after createInputView has set the text, so loading the
                // value does not mark the form dirty.
                inputView.addTextChangedListener(FieldTextWatcher(attr, inputView, this))

                if (attr.dataType == FieldType.TEXT || attr.dataType == FieldType.NUMERIC)
                {
                    // Apply filters
                    applyFilters(attr.name, inputView, attr.maxLength)
                }
            }
            else if (inputView is Spinner )
            {
                inputView.onItemSelectedListener = SpinnerSelectionListener(attr, inputView, this)
            }
        }
    }

    /**
     * Only afterTextChanged acts. The comparison leaves dirty unchanged when the text equals the
     * stored value.
     */
    class FieldTextWatcher(
     val attr: DocumentField,
     val view: View,
     val fragment: ProjectAttributeFragment
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            if (attr.value != (view as EditText).text.toString()) {

                // Update the attribute value
                attr.value = view.text.toString()
                // Mark the form as changed
                fragment.dirty = true
            }
        }
    }

    class SpinnerSelectionListener(
        val attr: DocumentField,
        val spinner: View,
        val fragment: ProjectAttributeFragment
    ) : AdapterView.OnItemSelectedListener {
        // Set after the spinner's first report, which is the option it shows on load.
        private var loaded = false

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // The comparison stops the selection callback from marking the form dirty when the
            // spinner merely reports the value it was loaded with. A value that is empty or not
            // among the options shows the first option on load: the value follows what is shown,
            // but only a later choice by the user marks the form dirty.
            if (attr.value != (spinner as Spinner).selectedItem.toString()) {
                attr.value = spinner.selectedItem.toString()
                if (loaded) fragment.dirty= true
            }
            loaded = true
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_project_attribute, container, false)
    }


    /**
     * The working list is cleared before copying, so when the view is created again the attributes
     * are not duplicated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Get list of attributes
        attributes.clear()

        // Add all current attributes to the working list
        val db = ProjectDb.current!!
        for( a in db.getAttributes())
            attributes.add(a)

        // Clear the UI and repopulate
        rebuildForm()


        //--- Button functionality
        val btn = requireView().findViewById<ImageButton>(ViewIds.closeButton)
        btn.setOnClickListener { v->onCloseClicked(v)  }
        val addButton = requireView().findViewById<ImageButton>(ViewIds.addButton)
        addButton.setOnClickListener { v->onAddClicked(v) }

        val btnSave = requireView().findViewById<ImageButton>(ViewIds.saveButton)
        btnSave.setOnClickListener { v->onSaveClicked(v)  }

        // Locking also hides the add button, just as rebuildForm hides each settings button.
        if(ProjectDb.current!!.isLocked())
            addButton.visibility = View.GONE
        else
            addButton.visibility = View.VISIBLE
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
