/*
 * Base RecyclerView adapter that inflates one fixed row layout for every item and leaves filling
 * each row to a subclass's bindItem. It keeps its own list of items, which setItems replaces
 * wholesale before redrawing all rows.
 */
package ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class RowAdapter(
    @LayoutRes private val rowLayout: Int
) : RecyclerView.Adapter<RowAdapter.RowViewHolder>() {

    class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val items = arrayListOf<Any>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(rowLayout, parent, false)
        return RowViewHolder(view)
    }

    /**
     * implementation of this is left to every class extending this class
     */
    abstract fun bindItem(position: Int, viewHolder: RecyclerView.ViewHolder, data: Any)

    /**
     * Hands the subclass the raw item, so bindItem must cast data to whatever type it put in with
     * setItems.
     */
    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val data = items[position]
        bindItem(position, holder, data)
    }

    /**
     * Copies the entries, so later changes to newItems do not show until setItems is called again.
     */
    fun setItems(newItems: List<Any>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
}
