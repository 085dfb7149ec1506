/*
 * Lists project names from ProjectDb. Each row has a settings button whose popup menu sends
 * rename, import or delete, together with that row's project name, to callbacks set by the caller.
 * The names are read once, when the adapter is built, so renames or deletions appear only in a new
 * adapter. The row whose name matches ProjectDb.current is highlighted.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.project.ProjectDb
import np.com.softwel.nwash_wq.R

class ProjectListAdapter(private val ctx: Context) : BaseAdapter() {
    /**
     * If a callback is left null, choosing that menu entry does nothing.
     */
    var onDeleteProjectListener: ((projectName: String) -> Unit)? = null
    var onRenameProjectListener: ((projectName: String) -> Unit)? = null
    var onImportProjectListener: ((projectName: String) -> Unit)? = null


    /**
     * A snapshot taken at construction; getCount and getView both index this list.
     */
    private val projects = ProjectDb.listProjects()


    private fun showProjectMenu(btnProjectSettings: ImageButton, projectName: String, it: View?) {
        val popup = PopupMenu(ctx, btnProjectSettings)

        popup.menuInflater.inflate(R.menu.project_menu, popup.menu)

        popup.setOnMenuItemClickListener {
            onProjectMenuItemClicked(projectName, it)
        }

        popup.show()
    }

    private fun onProjectMenuItemClicked(projectName: String, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_rename_project -> {
                onRenameProjectListener?.invoke(projectName)
            }

            R.id.action_import_project -> {
                onImportProjectListener?.invoke(projectName)
            }

            R.id.action_delete_project -> {
                onDeleteProjectListener?.invoke(projectName)
            }
        }

        // Returns true for every item id, including ids not matched above, so the menu treats each
        // click as handled.
        return true
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val vi = view ?: (parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.row_item_project, parent, false
        )

        val lblProjectName = vi.findViewById<TextView>(R.id.lblProjectName)
        val btnProjectSettings = vi.findViewById<ImageButton>(R.id.btnProjectSettings)
        val container = vi.findViewById<ConstraintLayout>(R.id.projectContainer)

        val projectName = projects[position]

        // The listener is replaced on each binding, so a recycled row's button always carries the
        // name of the project it now shows.
        btnProjectSettings.setOnClickListener {
            showProjectMenu(btnProjectSettings, projectName, it)
        }


        lblProjectName.text = projectName
        // Matching is by name only. If there is no current project, the safe call gives null and
        // no row is highlighted.
        if (projectName == ProjectDb.current?.projectName) {
            container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.fragment_bg_selected))
        } else {
            // Clears any highlight left on a recycled row.
            container.setBackgroundColor(Color.TRANSPARENT)
        }

        return vi
    }

    override fun getCount() = projects.size
    override fun getItem(position: Int): Any = projects[position]
    override fun getItemId(position: Int) = position.toLong()


}
