/*
 * Records new point features into one layer. The screen shows a name field, the next feature id
 * and an embedded attribute editor. onViewCreated reads the layer id from the arguments and
 * creates the editor, and savePoint relies on both. savePoint checks that the layer holds points,
 * saves a Feature with the received position, adds it to the map layer and stores the editor's
 * values under the feature's uuid. Depending on Config.recordPrompt, it then asks whether to open
 * the new feature.
 */
package ui.attribute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import antenna.GeoPoint
import app.localdb.ProjectType
import app.localdb.getWqType
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.Config
import app.storage.MediaMode
import app.storage.ViewIds
import app.ui.AttributeListFragment
import app.ui.MapEvents
import app.model.AdditionalData
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import dialogs.ConfirmDialog
import np.com.softwel.nwash_wq.R

class RecordPointFragment : BaseAttributeFragment() {
  companion object Factory {
    /**
     * The layer id is passed only through the arguments bundle, and onViewCreated asserts it is
     * non-null, so instances must be created here.
     */
    fun newInstance(layer_id: String): RecordPointFragment {
      val fragment = RecordPointFragment()
      val args = Bundle()
      args.putString("layer_id", layer_id)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_record_point, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    layerId = requireArguments().getString("layer_id")!!
    editor = AttributeListFragment.newInstance(layerId)

    // load the attribute fragment into its container
    childFragmentManager.beginTransaction()
      .replace(R.id.attrFragmentContainer, editor!!).commit()

    // display the next point id
    view.findViewById<TextView>(ViewIds.newPointId).text =
      "New Point ID: ${Feature.nextId()}"

    // inputs are only enabled for tube well projects
    setInputEnabled(ProjectDb.current?.getWqType() == ProjectType.TubeWell)
  }

  override fun setInputEnabled(value: Boolean) {
    view?.findViewById<EditText>(ViewIds.pointName)?.setEnabled(value)
    editor?.setInputsEnabled(value)
  }

  override fun savePoint(pt: GeoPoint, additionalData: AdditionalData?): Boolean {

    // validate layer
    val layer = Layer.findById(layerId)
    // A missing layer also fails this check, because null is not POINT.
    if (layer?.geometryType != GeometryType.POINT) {
      Toast.makeText(context, "Incorrect layer type", Toast.LENGTH_SHORT).show()
      return false
    }

    val view = this.view
    val name = view?.findViewById<EditText>(ViewIds.pointName)?.text.toString()
    // create and save the feature
    val feature = Feature(id = -1, layerId = layerId, uuid = "", name = name)
    // The feature is saved before its point is added and before its uuid is read for the editor.
    feature.save()
    feature.addPoint(pt, additionalData)
    // display the next point id
    view!!.findViewById<TextView>(ViewIds.newPointId).text =
      "New Point ID: ${Feature.nextId()}"
    // load on the map
    AppUtils.mapLayer?.featureStore?.addFeature(feature)
    // save any attributes we might have
    editor?.itemId = feature.uuid
    editor?.saveValues(false)
    Toast.makeText(context, R.string.point_recorded, Toast.LENGTH_SHORT).show()
    if (Config.vibrateOnRecord) {
      AppUtils.vibrate()
    }

    // check if we have anything associated with this feature.
    val ask = when (Config.recordPrompt) {
      // Asks only when the layer has at least one audio, photo or video attachment; other
      // attachment types do not count.
      MediaMode.IF_MEDIA -> {
        val lyr = Layer.findById(feature.layerId)
        var hasMedia = false
        for (att in lyr!!.attachments) {
          if (att.type == MediaType.AUDIO ||
            att.type == MediaType.PHOTO ||
            att.type == MediaType.VIDEO
          ) {
            hasMedia = true
          }
        }
        hasMedia
      }
      MediaMode.ALWAYS -> true
      MediaMode.NEVER -> false
    }
    if (ask) {
      val dialog = ConfirmDialog.newInstance(
        R.string.feature_recorded,
        R.string.feature_recorded_msg,
        R.string.yes, R.string.no, true
      )
      dialog.setPositiveCondition {
        // Sends a map event built from the layer id and feature uuid. Layer "L1" and uuid "abc"
        // give "FEATURE||L1||abc".
        AppUtils.mapLayer?.activityRef?.get()?.onMapEvent(
          MapEvents.fromString(
            "FEATURE" +
                "||" +
                feature.layerId +
                "||" +
                feature.uuid
          )
        )
        true
      }
      dialog.show(parentFragmentManager, null)
    }
    return true
  }
}
