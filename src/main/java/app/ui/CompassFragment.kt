/*
 * Shows a compass panel whose image turns against the device heading, with a title showing the
 * heading in degrees. Once its view exists, it starts the shared heading sensor and registers for
 * bearings. Each bearing animates the image and rewrites the title. It unregisters on close and on
 * detach, and finds its views through a per-fragment cache that is emptied when the view is
 * destroyed.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import antenna.HeadingSensor
import antenna.HeadingSensorHolder

import app.storage.ViewIds

import np.com.softwel.nwash_wq.R

class CompassFragment : BaseMapFragment(),
    HeadingSensor.BearingListener {
    /**
     * Angle the image was last animated to, so each new animation starts where the previous one
     * ended.
     */
    private var currentAngle = 0f
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        HeadingSensorHolder.instance.start()
        HeadingSensorHolder.instance.addListener(this)

        (findCachedViewById(ViewIds.btnClose) as ImageButton)
            .setOnClickListener { onCloseClicked(it) }
        (findCachedViewById(ViewIds.btnMaximize) as ImageButton)
            .setOnClickListener { onMaximizeClicked(it) }
        // The maximize icon is set once at creation and again after each maximize click.
        updateMaximizeIcon(findCachedViewById(ViewIds.btnMaximize) as ImageButton)
    }

    private fun updateTitle(degree: Int) {
        (findCachedViewById(ViewIds.tvCompassTitle) as TextView?)?.text = getString(R.string.compass_title, degree)
    }

    private fun onCloseClicked(view: View) {
        HeadingSensorHolder.instance.removeListener(this)
        sidebarListener?.onMinimize()
    }

    private fun onMaximizeClicked(view: View) {
        sidebarListener?.onMaximize()
        updateMaximizeIcon(findCachedViewById(ViewIds.btnMaximize) as ImageButton)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so the cache is emptied to make later
        // lookups search the new view.
        clearFindViewByIdCache()
    }

    override fun onDetach() {
        // Unregisters on detach as well as on close, so bearings stop reaching a detached
        // fragment.
        HeadingSensorHolder.instance.removeListener(this)
        super.onDetach()
    }

    override fun onBearingChanged(degree: Int) {
        // Negated so the image turns opposite to the heading: a bearing of 90 animates to -90
        // degrees, and the next bearing starts from -90.
        val rotateAngle = -degree.toFloat()
        val rotateAnimation = RotateAnimation(
            currentAngle,
            rotateAngle,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        currentAngle = rotateAngle
        rotateAnimation.duration = 250L
        // fillAfter keeps the image at the end angle after the 250 ms animation instead of
        // snapping back.
        rotateAnimation.fillAfter = true

        (findCachedViewById(ViewIds.ivCompass) as ImageView?)?.startAnimation(rotateAnimation)

        // The title is set on the UI thread, and the update is skipped when the fragment has no
        // activity.
        activity?.runOnUiThread {
            updateTitle(degree)
        }
    }

    fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    // Looks up a view by id, remembering hits until the cache is cleared.
    fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        // Returns null without caching when there is no root view or the id is absent, so a miss
        // is retried on the next call.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

}
