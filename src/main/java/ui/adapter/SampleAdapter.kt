/*
 * Lists InspectionSample entries as rows numbered from 1, each labelled with the sample's time in
 * year-month-day hour:minute form. The view button is hidden on every row. The edit button appears
 * only for samples whose isNew is true, and pressing it passes that sample to clickListener.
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
import app.sanitary.InspectionSample
import java.text.Format
import java.text.SimpleDateFormat
import np.com.softwel.nwash_wq.R

class SampleAdapter (
    private val context: Context,
    private val samples : ArrayList<InspectionSample>
) : BaseAdapter() {

    private val inflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    interface OnSampleClickListener {
        fun onSampleSelected(sample: InspectionSample)
    }

    /**
     * When null, edit clicks do nothing.
     */
    var clickListener : OnSampleClickListener? = null

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.row_item_wq_sample, null, false)
        val lblSN = view.findViewById<TextView>(R.id.lblSN)
        val lblReportName = view.findViewById<TextView>(R.id.lblReportName)
        val btnView = view.findViewById<ImageButton>(R.id.btnViewReport)
        val btnEdit = view.findViewById<ImageButton>(R.id.btnEditReport)

        // No locale or time zone is given, so the device defaults decide how the time is rendered.
        val sdf: Format = SimpleDateFormat("yyyy-MM-dd HH:mm")

        lblSN.text = "${position + 1}."
        lblReportName.text = sdf.format(samples[position].time)
        btnView.visibility = View.GONE

        btnEdit.visibility = if (!samples[position].isNew) View.GONE else View.VISIBLE

        // The listener captures this bind's position, so a recycled row reports the sample it
        // currently shows.
        btnEdit.setOnClickListener {
            onEditClick(position, it)
        }
        return view
    }

    private fun onEditClick(position: Int, view: View) {
        clickListener?.onSampleSelected(samples[position])
    }

    override fun getCount() = samples.size

    override fun getItem(position: Int): Any = samples[position]

    override fun getItemId(position: Int) = position.toLong()
}
