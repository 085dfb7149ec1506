/*
 * Shows a numbered row for each water-quality sample, with its code and sampling time. Each row's
 * report and edit buttons call the listener set by setClickListener.
 */
package ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import app.sanitary.WaterQualitySample
import java.text.Format
import java.text.SimpleDateFormat
import np.com.softwel.nwash_wq.R

/**
 * Water-quality samples of one point (WaterQualityFragment): each row opens the report, and a
 * sample still new can be edited.
 */
class WaterQualityAdapter(
    private val context: Context,
    private val samples: ArrayList<WaterQualitySample>
) : BaseAdapter() {

    interface OnSampleActionListener {
        fun onSampleEdit(sample: WaterQualitySample)
        fun onSampleReport(sample: WaterQualitySample)
    }

    private var listener: OnSampleActionListener? = null

    fun setClickListener(listener: OnSampleActionListener?) {
        this.listener = listener
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are recycled, so every call rebinds the texts, the listeners and the edit button's
        // visibility for the current sample.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_item_wq_sample, parent, false)
        val sample = samples[position]
        val sdf: Format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Numbering is 1-based, so position 0 shows "1.".
        view.findViewById<TextView>(R.id.lblSN).text = "${position + 1}."
        view.findViewById<TextView>(R.id.lblReportName).text = "${sample.sampleCode}\n${sdf.format(sample.samplingTime)}"
        // With no listener set, the buttons do nothing.
        view.findViewById<ImageButton>(R.id.btnViewReport).setOnClickListener { listener?.onSampleReport(sample) }
        val btnEdit = view.findViewById<ImageButton>(R.id.btnEditReport)
        // Both states must be set, since a recycled row may still carry the other one.
        btnEdit.visibility = if (sample.isNew) View.VISIBLE else View.GONE
        btnEdit.setOnClickListener { listener?.onSampleEdit(sample) }
        return view
    }

    override fun getCount() = samples.size

    override fun getItem(position: Int): Any = samples[position]

    override fun getItemId(position: Int) = position.toLong()
}
