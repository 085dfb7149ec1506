/*
 * Shows FilteredListItem entries as plain text rows that can be narrowed by a case-insensitive
 * substring search on displayName. The full list in items is never changed. ItemFilter builds a
 * new list of matches, and publishResults swaps that list into filteredItems, which is what every
 * count, item and view call reads. Selection is kept as the uuid in selectedValue, so the
 * highlight stays with the same item when the filter moves it to a new position.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import np.com.softwel.nwash_wq.R

class FilteredListAdapter(
    private val context: Context,
    val items: ArrayList<FilteredListItem>
) :
    BaseAdapter(), Filterable {

    var filteredItems: ArrayList<FilteredListItem>
    private val filter: ItemFilter
    var selectedValue: String
        private set

    init {
        this.filteredItems = ArrayList()
        this.filter = ItemFilter()
        this.selectedValue = ""
        // An empty constraint matches every item, so filteredItems holds the full list once the
        // filter publishes; until then it stays empty.
        getFilter().filter("")
    }

    fun applyFilter(filterString: String) {
        getFilter().filter(filterString)
    }


    /**
     * position indexes filteredItems, not items, so it must come from the list as it is currently
     * shown.
     */
    fun selectItem(position: Int) {
        selectedValue = filteredItems[position].uuid
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return filteredItems.size
    }

    override fun getItem(position: Int): Any {
        return filteredItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getFilter(): Filter {
        return filter
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are bare TextViews, and a recycled view gets all of its styling set again below.
        val view = (convertView ?: TextView(context)) as TextView
        view.text = filteredItems[position].displayName

        /* text color */
        view.setTextColor(Color.BLACK)

        /* set selection background */
        if (selectedValue == filteredItems[position].uuid) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg))
        }

        /* text formatting */
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        view.setPadding(10, 20, 10, 20)

        return view
    }


    private inner class ItemFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // Both sides are lowercased, so the filter "pu" matches "Pump", and an empty filter
            // keeps every item.
            val filterString = constraint.toString().lowercase()

            val results = FilterResults()

            val count = items.size
            val matches = ArrayList<FilteredListItem>(count)

            for (i in 0..<count) {
                val filterableString = items[i].displayName
                if (filterableString.lowercase().contains(filterString)) {
                    matches.add(items[i])
                }
            }

            results.values = matches
            results.count = matches.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The list reference is replaced rather than edited, which leaves items untouched for
            // the next search.
            filteredItems = results.values as ArrayList<FilteredListItem>
            notifyDataSetChanged()
        }
    }

}
