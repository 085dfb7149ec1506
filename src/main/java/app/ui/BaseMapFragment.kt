/*
 * Gives map sidebar panels a shared link to the hosting activity. When attached, the fragment
 * checks that the activity implements PanelListener and keeps it in sidebarListener, which
 * subclasses use to ask for maximize or minimize. updateMaximizeIcon picks the maximize button's
 * icon from the sidebar frame's current width, so subclasses call it after every resize request.
 */
package app.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.storage.ViewIds
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

open class BaseMapFragment : Fragment() {

    /**
     * Set in onAttach and shared with subclasses. It stays null until the fragment is attached.
     */
    protected var sidebarListener: PanelListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host activity that does not implement PanelListener fails here, with a message naming
        // that activity.
        sidebarListener = try {
            activity as PanelListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ISidebarListener")
        }
    }

    /**
     * The host must be a MapsActivity whose sidebar frame sits in a RelativeLayout, otherwise one
     * of the casts throws.
     */
    fun updateMaximizeIcon(btnMaximize: ImageButton) {
        val activity = activity as MapsActivity
        // A sidebar that spans the full width counts as maximized.
        (activity.findViewById<FrameLayout>(ViewIds.sidebarFrame).layoutParams as RelativeLayout.LayoutParams).let {
            if (it.width == RelativeLayout.LayoutParams.MATCH_PARENT) {
                btnMaximize.setImageResource(R.drawable.ic_fullscreen_exit_black_36dp)
            } else {
                btnMaximize.setImageResource(R.drawable.ic_fullscreen_black_36dp)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
