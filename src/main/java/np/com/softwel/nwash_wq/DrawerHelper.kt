/*
 * Enables or disables a fixed set of drawer items depending on whether ProjectDb has a current
 * project, and checks again each time the drawer finishes opening.
 */
package np.com.softwel.nwash_wq

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import app.project.ProjectDb
import com.google.android.material.navigation.NavigationView

/**
 * Keeps the navigation drawer's items in step with the app: each time the drawer opens, the
 * items that work on the open project are enabled only while a project is open.
 */
class DrawerHelper(activity: MapsActivity) {
    private val navigation: NavigationView = activity.findViewById(R.id.navigationView)

    init {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                refresh()
            }
        })
        // Runs once at construction so the items are right before the drawer is first opened.
        refresh()
    }

    fun refresh() {
        val open = ProjectDb.current != null
        // findItem returns null for an id that is not in the menu, and that id is then skipped.
        for (id in projectItems) navigation.menu.findItem(id)?.isEnabled = open
    }

    companion object {
        private val projectItems = intArrayOf(
            R.id.nav_project_attributes, R.id.nav_sanitary_inspection, R.id.nav_water_quality,
            R.id.nav_export, R.id.nav_share, R.id.nav_upload,
        )
    }
}
