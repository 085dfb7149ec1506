/*
 * Binds a list of FieldValueEntry rows into a ListView. Each row shows a serial number and the
 * label with its unit, plus either a text box for the observed value or a lab-test checkbox,
 * depending on checkMode. Edits flow back into the same entries: the EditText and CheckBox carry
 * their row position as a tag, and FieldTextWatcher and onCheckChanged read that tag to update
 * value or labTest of the entry at that index. getFields returns this list itself, so callers read
 * the edited values from it.
 */
package ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.sanitary.FieldValueEntry
import np.com.softwel.nwash_wq.R

class FieldAdapter (
    private val context: Context,
    private val fields: MutableList<FieldValueEntry>,
    var checkMode : Boolean
) : BaseAdapter() {

    /**
     * Reads the row index from the EditText's tag at each change rather than capturing it. It
     * therefore writes to whatever position the view is showing when the text changes.
     */
    class FieldTextWatcher(
        private val editText: EditText,
        private val adapter : FieldAdapter
    ) : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun afterTextChanged(p0: Editable?) {
            val index = editText.tag as Int
            adapter.fields[index].value = adapter.textOf(editText)
        }
    }

    fun getFields() = fields

    private fun textOf(view: EditText) = view.text.toString()

    private fun onCheckChanged(chkBox: CheckBox, view: CompoundButton, isChecked: Boolean) {
        val index = chkBox.tag as Int
        fields[index].labTest = isChecked
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = convertView ?: View.inflate(context, R.layout.list_wqs_layout, null)
        val lblSn = view.findViewById<TextView>(R.id.tv_wqs_sn)
        val lblParameter = view.findViewById<TextView>(R.id.tv_parameter)
        val edtObservedValue = view.findViewById<EditText>(R.id.et_observed_value)
        val chkLabTest = view.findViewById<CheckBox>(R.id.chkLabTest)
        val field = fields[position]
        val textWatcher = FieldTextWatcher(edtObservedValue, this)
        // The tags are set on every bind because recycled views move between positions and both
        // listeners rely on them.
        edtObservedValue.tag = position
        chkLabTest.tag = position

        lblSn.text = "${position + 1}."
        lblParameter.text = "${field.fieldLabel} (${field.fieldUnit})"

        if (checkMode) {
            edtObservedValue.visibility = View.GONE
            chkLabTest.visibility = View.VISIBLE
        } else {
            edtObservedValue.visibility = View.VISIBLE
            chkLabTest.visibility = View.GONE
        }

		val value = field.value
		// An entry holding "-999" is shown as an empty box instead of that text.
		if (value != "-999") edtObservedValue.setText(value) else edtObservedValue.setText("")
        chkLabTest.isChecked = field.labTest

        // For example, sqlType "NUMERIC" gives a number keyboard that allows a decimal point,
        // "NUMBER" allows digits only, and any other type gets multi-line text.
        when (field.sqlType) {
            "NUMBER" -> edtObservedValue.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            "NUMERIC" -> edtObservedValue.inputType = (
                    android.text.InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL)
            else -> edtObservedValue.inputType = (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        }

        edtObservedValue.addTextChangedListener(textWatcher)
        chkLabTest.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckChanged(chkLabTest, buttonView, isChecked)
        }
        return view
    }

    override fun getCount() = fields.size

    override fun getItem(position: Int): Any = fields[position]

    override fun getItemId(position: Int) = position.toLong()
}
