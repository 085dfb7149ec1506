/*
 * Shows one editable form per layer, with a label and an input view for each field the layer
 * defines, and stores what the user enters as attribute values of a feature. buildFieldViews
 * creates the views and indexes them by field name, fillValues copies stored values into them, and
 * saveValues reads them back and writes one value per field key. Text fields save when they lose
 * focus after an edit, spinners save on a new selection, and photo, video and audio buttons keep
 * the file name of their media in the view tag. The enabled state of the inputs is a single flag
 * held in the companion object, so every instance of the fragment shares it.
 */
package app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import app.localdb.hasRecords
import app.map.MapLayer
import app.map.MapMarker
import app.map.MapPolygon
import app.map.MapPolyline
import app.model.Attachment
import app.model.AttachmentSaver
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.storage.AppUtils
import app.storage.Config
import app.storage.UnitFormatter
import app.storage.ViewIds
import app.storage.getPhotosFolder
import app.storage.showToast
import app.storage.showToastMessage

import java.io.File
import java.io.IOException

import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

/**
 * Fragment to show a list of feature attributes.
 */
class AttributeListFragment : Fragment() {

    /**
     * Must be set before onViewCreated, because buildFieldViews and fieldKey look the layer up by
     * this id and fail if the layer is missing.
     */
    lateinit var layerId: String
    /**
     * Null means the fragment has no feature to edit: saving does nothing and the media menus show
     * a toast instead of capturing.
     */
    var itemId: String? = null
        set(value) {
            // Until the view exists, the lookup below is null and only the field is stored;
            // fillValues sets the button's visibility again once the view is built.
            field = value
            view?.findViewById<ImageButton?>(ViewIds.saveButton)?.visibility =
                if (field == null) View.INVISIBLE else View.VISIBLE
        }

    /**
     * Set by any edit in a text field and cleared by focusListener, so a save on focus loss
     * happens only after an edit.
     */
    var changed = false

    // Track input fields.
    private var attributeViews: HashMap<String, View> = HashMap()
    /**
     * These three maps use the field name as key, while stored values use the field key; fieldKey
     * converts a name to a key.
     */
    private var labelViews: HashMap<String, TextView> = HashMap()
    /**
     * Records each field's media type by name; buildFieldViews fills it, and nothing else in this
     * class reads it.
     */
    private var attributeTypes: HashMap<String, MediaType> = HashMap()

    /**
     * One watcher is shared by every text and numeric field, so an edit in any of them sets the
     * same flag.
     */
    private val textWatcher = object : TextWatcher {
        // This also runs when fillValues calls setText, but focusListener clears the flag when a
        // field gains focus, so filled values alone never cause a save.
        override fun afterTextChanged(s: Editable?) {
            changed = true
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Do nothing.
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Do nothing.
        }
    }

    // Auto-save when an edited field loses focus.
    private val focusListener = View.OnFocusChangeListener { _, hasFocus ->
        if (!hasFocus && changed && Config.autoSaveEnabled()) {
            // Saves every field, not only the one that lost focus, and shows the saved toast.
            saveValues(true)
        }
        // Cleared on every focus change, including focus gain, so each field starts from an
        // unchanged state.
        changed = false
    }

    /**
     * Show Popup menu for Audio
     */

    private fun showAudioMenu(btn: ImageButton) {
        // Recording needs a feature to attach to, so a fragment created for a layer alone cannot
        // record.
        if (itemId == null) {
            showToast(this, R.string.audio_save_no_point)
            return
        }
        // Throws a ClassCastException if this fragment is hosted by any activity other than
        // MapsActivity.
        val mapActivity = activity as MapsActivity
        // An empty tag means no recording is stored for this button; fillValues and the delete
        // action both reset the tag to "" to mark this.
        if (btn.tag == "") {
            mapActivity.mediaCapture.showAudioDialog(this, btn)
        } else {
            // Prompt for play, replace or delete.
            val items = arrayOf(
                getString(R.string.play),
                getString(R.string.new_audio_recording),
                getString(R.string.delete_recording)
            )
            // The position passed to the click handler follows the order of items above: 0 plays,
            // 1 records again, any other position deletes.
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(items) { _, pos ->
                when (pos) {
                    0 -> {
                        // Play the recording using an external application.
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        // The file is shared through the app's FileProvider authority, which is
                        // the package name plus ".provider", so the external player is given a
                        // content URI.
                        val photoURI = FileProvider.getUriForFile(
                            mapActivity,
                            mapActivity.applicationContext.packageName + ".provider",
                            File(getPhotosFolder(), btn.tag.toString())
                        )

                        // Without this flag the receiving app could not open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoURI,
                            "audio/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        // Record new audio.
                        mapActivity.mediaCapture.showAudioDialog(this, btn)
                    }
                    else -> {
                        // Confirm before deleting the recording.
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(getString(R.string.delete_recording))
                        builder.setMessage(R.string.delete_recording_msg)
                        builder.setPositiveButton(
                            R.string.yes
                        ) { _, _ ->
                            val file = File(getPhotosFolder(), btn.tag.toString())
                            // The file is deleted before the tag is cleared, while the tag still
                            // holds its name.
                            file.delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.ic_mic_black_48dp)
                            btn.layoutParams = wrapParams
                            // Saving after the tag is cleared writes an empty value for this
                            // field, so the stored value no longer names the deleted file.
                            saveValues(false)
                            Toast.makeText(
                                getContext(),
                                R.string.deleted,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        builder.setNegativeButton(R.string.no, null)
                        builder.show()
                    }
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Add the label and input views for the current layer.
     */
    private fun buildFieldViews() {
        // The !! throws if layerId names no layer.
        val layer = Layer.find(layerId)!!
        val fields = layer.attachments()
        // New maps replace the old ones, so views from an earlier build cannot be found after a
        // refresh.
        attributeViews = HashMap()
        labelViews = HashMap()
        attributeTypes = HashMap()
        // Clears the old views before adding the new ones; if the view does not exist yet, nothing
        // is added to a layout, but the maps are still filled.
        view?.findViewById<LinearLayout>(ViewIds.attributeList)?.removeAllViews()
        // Each field adds its label and then its input, so the layout shows them in pairs in the
        // order attachments() returns them.
        for (field in fields) {
            val label = field.name()
            val labelView = createLabel(field)
            val inputView = createInputView(field)
            // If two fields share a name, the maps keep only the later views, although both pairs
            // are added to the layout.
            labelViews[label] = labelView
            attributeViews[label] = inputView
            attributeTypes[label] = field.type()
            view?.findViewById<LinearLayout>(ViewIds.attributeList)?.addView(labelView)
            view?.findViewById<LinearLayout>(ViewIds.attributeList)?.addView(inputView)
        }
    }

    /**
     * Populate the fields with previous settings.
     */
    private fun fillValues() {
        // Hide save button.
        view?.findViewById<ImageButton>(ViewIds.saveButton)?.visibility =
            View.INVISIBLE
        // With no feature the button stays hidden and the inputs keep the defaults set by
        // createInputView.
        val feature = loadFeature() ?: return
        view?.findViewById<ImageButton>(ViewIds.saveButton)?.visibility =
            View.VISIBLE
        // Stored values are keyed by field key, and the views by field name, as the lookups below
        // show.
        val attributes = feature.attachments()
        for (field in feature.layer().attachments()) {
            val fieldName = field.name()
            // A field with no stored value is skipped and keeps its default input and enabled
            // state.
            val fieldValue = attributes[field.key]
            if (fieldValue != null) {
                // The branch follows the value's own type, and the cast below assumes the view
                // built for this field matches it.
                when (fieldValue.type()) {
                    MediaType.TEXT, MediaType.NUMERIC -> {
                        (attributeViews[fieldName] as EditText).setText(fieldValue.value().trim())
                    }
                    // The position is stored in the tag before setSelection, so
                    // SpinnerSelectionListener sees that the position has not changed and does not
                    // save again.
                    MediaType.OPTIONS -> {
                        val spinner = attributeViews[fieldName] as Spinner
                        // indexOf gives -1 when the stored value is not among the options; the ?:
                        // 0 applies only when options() returns null.
                        spinner.setTag(R.id.pos, fieldValue.options()?.indexOf(fieldValue.value()) ?: 0)
                        spinner.setSelection(
                            fieldValue.options()?.indexOf(fieldValue.value()) ?: 0
                        )
                    }
                    MediaType.PHOTO -> {
                        val photoButton = attributeViews[fieldName] as ImageButton
                        // Media values are file names relative to the photos folder, and the same
                        // folder holds photos, video and audio.
                        val imgFile = File(getPhotosFolder(), fieldValue.value())
                        if (!fieldValue.value()
                                .isBlank() && imgFile.exists()
                        ) {
                            photoButton.tag = fieldValue.value()
                            // The small EXIF thumbnail is tried first; if decoding throws, the
                            // full image file is shown through its URI instead.
                            try {
                                photoButton.setImageBitmap(
                                    decodeThumbnail(imgFile.absolutePath)
                                )
                            } catch (ex: Exception) {
                                photoButton.setImageURI(Uri.fromFile(imgFile))
                            }
                            // A button with a picture stretches to the full width, and one without
                            // a picture keeps wrapParams.
                            photoButton.layoutParams = fullWidthParams
                        } else {
                            photoButton.tag = ""
                            photoButton.setImageResource(R.drawable.baseline_add_a_photo_black_48)
                        }
                    }
                    // If the file is missing or the name is blank, the tag is cleared, so the next
                    // tap offers a new recording instead of playback.
                    MediaType.VIDEO -> {
                        val videoButton = attributeViews[fieldName] as ImageButton
                        val vidFile = File(getPhotosFolder(), fieldValue.value())
                        if (!fieldValue.value()
                                .isBlank() && vidFile.exists()
                        ) {
                            videoButton.tag = fieldValue.value()
                            // Set thumbnail.
                            val thumb = ThumbnailUtils.createVideoThumbnail(
                                File(
                                    getPhotosFolder(),
                                    fieldValue.value()
                                ).absolutePath, MediaStore.Images.Thumbnails.MINI_KIND
                            )
                            // createVideoThumbnail returns null when it cannot read a frame; the
                            // button then keeps the default icon and its narrow layout, but its
                            // tag still names the file.
                            if (thumb == null) {
                                // Show default icon.
                                videoButton.setImageResource(R.drawable.ic_video_call_black_48dp)
                            } else {
                                videoButton.setImageBitmap(thumb)
                                videoButton.layoutParams = fullWidthParams
                            }
                        } else {
                            videoButton.tag = ""
                            videoButton.setImageResource(R.drawable.ic_video_call_black_48dp)
                        }
                    }
                    // Audio has no preview image, so only the icon changes to show that a
                    // recording exists.
                    MediaType.AUDIO -> {
                        val audioButton = attributeViews[fieldName] as ImageButton
                        val audFile = File(getPhotosFolder(), fieldValue.value())
                        if (!fieldValue.value()
                                .isBlank() && audFile.exists()
                        ) {
                            audioButton.tag = fieldValue.value()
                            audioButton.setImageResource(R.drawable.ic_play_arrow_black_48dp)
                        } else {
                            audioButton.tag = ""
                            audioButton.setImageResource(R.drawable.ic_mic_black_48dp)
                        }
                    }
                }
                // A field that already has a stored value follows the layer's editable flag; on
                // first load onViewCreated sets it again through setInputsEnabled.
                attributeViews[fieldName]?.isEnabled = tubeWell
            }
        }
    }

    /**
     * Show Popup menu for photo fields.
     */
    private fun showPhotoMenu(btn: ImageButton) {
        // Capture needs a feature to attach the photo to.
        if (itemId == null) {
            showToast(this, R.string.photo_save_no_point)
            return
        }

        // Find the attribute field this button belongs to.
        var fieldName = ""
        // A reverse lookup by view; the button is found only if it is the one stored for its name
        // in attributeViews.
        for (field in attributeViews.keys) {
            if (attributeViews[field] == btn) {
                fieldName = field
            }
        }
        // An empty name here means the button was not found in the current maps.
        if (fieldName == "") {
            showToastMessage(this, "Cannot find attribute field!")
            return
        }
        val mapActivity = activity as MapsActivity
        // Capture needs the layer, item and field key so the file can be tied to this attribute.
        if (btn.tag == "") {
            mapActivity.mediaCapture.takePhoto(layerId, itemId!!, fieldKey(fieldName), this, btn)
        } else {
            // Prompt for view, replace or delete.
            val items = arrayOf(
                getString(R.string.view_photo),
                getString(R.string.take_new_photo),
                getString(R.string.delete_photo)
            )
            // The item order above sets the positions: 0 views, 1 replaces, any other position
            // deletes.
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(items) { _, pos ->
                when (pos) {
                    0 -> {
                        // View image using external application.
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        // The photo is shared through the app's FileProvider authority so that the
                        // external viewer can read it with the granted permission.
                        val photoURI = FileProvider.getUriForFile(
                            mapActivity,
                            mapActivity.applicationContext.packageName + ".provider",
                            File(getPhotosFolder(), btn.tag.toString())
                        )

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoURI,
                            "image/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        // Take a new photo.
                        mapActivity.mediaCapture.takePhoto(layerId, itemId!!, fieldKey(fieldName), this, btn)
                    }
                    else -> {
                        // Confirm before deleting the image.
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(R.string.delete_photo)
                        builder.setMessage(getString(R.string.delete_photo_msg))

                        builder.setPositiveButton(
                            R.string.yes
                        ) { _, _ ->
                            val file = File(getPhotosFolder(), btn.tag.toString())
                            // Delete, clear the tag, reset the icon and layout, then save, so the
                            // stored value for this field becomes empty.
                            file.delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.baseline_add_a_photo_black_48)
                            btn.layoutParams = wrapParams
                            saveValues(false)
                            Toast.makeText(
                                getContext(),
                                R.string.deleted,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        builder.setNegativeButton(R.string.no, null)
                        builder.show()
                    }
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /** The key (attribute_fields.uuid) of the layer's field with this name; values are stored by key. */
    private fun fieldKey(name: String): String = Layer.find(layerId)!!.attachments().first { it.name() == name }.key

    /**
     * Show Popup menu for video fields.
     */
    private fun showVideoMenu(btn: ImageButton) {
        // Recording needs a feature to attach the video to.
        if (itemId == null) {
            val msg = getString(R.string.video_save_no_point)
            showToastMessage(this, msg)
            return
        }

        // Find the attribute field this button belongs to.
        var fieldName = ""
        // Same reverse lookup as in showPhotoMenu; the file is later tied to the field key, not to
        // the name.
        for (field in attributeViews.keys) {
            if (attributeViews[field] == btn) {
                fieldName = field
            }
        }
        if (fieldName == "") {
            showToastMessage(this, "Cannot find attribute field!")
            return
        }
        val mapActivity = activity as MapsActivity
        // Unlike audio, video capture is passed the layer, item and field key.
        if (btn.tag == "") {
            mapActivity.mediaCapture.recordVideo(layerId, itemId!!, fieldKey(fieldName), this, btn)
        } else {
            // Prompt for play, replace or delete.
            val items = arrayOf("Play", "New Video Recording", "Delete Recording")
            // Positions follow the array order: 0 plays, 1 records again, any other position
            // deletes.
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(items) { _, pos ->
                when (pos) {
                    0 -> {
                        // Play the video using an external application.
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        val photoURI = FileProvider.getUriForFile(
                            mapActivity,
                            mapActivity.applicationContext.packageName + ".provider",
                            File(getPhotosFolder(), btn.tag.toString())
                        )

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoURI,
                            "video/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        // Take a new video recording.
                        mapActivity.mediaCapture.recordVideo(
                            layerId,
                            itemId!!,
                            fieldKey(fieldName),
                            this,
                            btn
                        )
                    }
                    else -> {
                        // Confirm before deleting the video.
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(getString(R.string.delete_recording))
                        builder.setMessage(getString(R.string.delete_recording_msg))

                        builder.setPositiveButton(
                            R.string.yes
                        ) { _, _ ->
                            val file = File(getPhotosFolder(), btn.tag.toString())
                            // After the delete, the empty tag is saved as the field's value, so
                            // the stored value no longer names the video.
                            file.delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.ic_video_call_black_48dp)
                            btn.layoutParams = wrapParams
                            saveValues(false)
                            Toast.makeText(
                                getContext(),
                                R.string.deleted,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        builder.setNegativeButton("No", null)
                        builder.show()
                    }
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Create the TextView to attach to the layout for a field.
     *
     * @param field information about the field.
     * @return a new TextView object.
     */
    fun createLabel(field: Attachment): TextView {
        // The label is created on every build; fillValues does not change its text.
        val ctrl = TextView(context)
        when (field.type()) {
            // Media labels use a format string with both the field label and the type name, so the
            // user can tell which kind of media a button holds.
            MediaType.PHOTO, MediaType.AUDIO, MediaType.VIDEO -> {
                ctrl.text = getString(R.string.attribute_field_label, field.label(), field.type().toString())
            }
            else -> ctrl.text = field.label()
        }
        return ctrl
    }

    /**
     * Create the View to attach to the layout for a field.
     *
     * @param field details of the field.
     * @return the created view for the input field.
     */
    fun createInputView(field: Attachment): View {
        // The when must cover every MediaType because it is used as a value, so a new type needs
        // its own branch here.
        return when (field.type()) {
            MediaType.TEXT -> {
                val ctrl = EditText(context)
                // Both text kinds share the same watcher and focus listener, which gives them the
                // same save-on-blur behaviour.
                ctrl.addTextChangedListener(textWatcher)
                ctrl.onFocusChangeListener = focusListener
                ctrl
            }
            MediaType.NUMERIC -> {
                val ctrl = EditText(context)
                ctrl.addTextChangedListener(textWatcher)
                ctrl.onFocusChangeListener = focusListener
                // The combined flags allow digits, a decimal point and a leading sign.
                ctrl.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                        android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                ctrl
            }
            MediaType.OPTIONS -> {
                val ctrl = Spinner(context)
                // The spinner's positions match the order of field.options(), and fillValues
                // relies on this when it turns a stored value into a position.
                ctrl.adapter = ArrayAdapter<String>(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    field.options()
                )
                // The listener holds this fragment, so a selection can trigger saveValues.
                ctrl.onItemSelectedListener = SpinnerSelectionListener(ctrl, this)
                ctrl
            }
            MediaType.PHOTO -> {
                // Media buttons start with an empty tag, which marks that there is no file, and
                // with wrapParams; fillValues and the capture flows change both.
                val ctrl = ImageButton(context, null, android.R.style.Widget_Holo_Button_Borderless)
                ctrl.tag = ""
                ctrl.setImageResource(R.drawable.baseline_add_a_photo_black_48)
                ctrl.layoutParams = wrapParams
                // FIT_XY with adjustViewBounds lets a photo fill the button once it is switched to
                // full-width parameters.
                ctrl.scaleType = ImageView.ScaleType.FIT_XY
                ctrl.adjustViewBounds = true
                ctrl.setOnClickListener {
                    showPhotoMenu(ctrl)
                }
                ctrl
            }
            MediaType.VIDEO -> {
                val ctrl = ImageButton(context, null, android.R.style.Widget_Holo_Button_Borderless)
                ctrl.tag = ""
                ctrl.setImageResource(R.drawable.ic_video_call_black_48dp)
                ctrl.layoutParams = wrapParams
                // Video and audio buttons use FIT_CENTER, so their thumbnails and icons keep their
                // aspect ratio.
                ctrl.scaleType = ImageView.ScaleType.FIT_CENTER
                ctrl.setOnClickListener {
                    showVideoMenu(ctrl)
                }
                ctrl
            }
            MediaType.AUDIO -> {
                val ctrl = ImageButton(context, null, android.R.style.Widget_Holo_Button_Borderless)
                ctrl.tag = ""
                ctrl.setImageResource(R.drawable.ic_mic_black_48dp)
                ctrl.layoutParams = wrapParams
                ctrl.scaleType = ImageView.ScaleType.FIT_CENTER
                ctrl.setOnClickListener {
                    showAudioMenu(ctrl)
                }
                ctrl
            }
        }
    }

    /**
     * Refresh the view rebuilding attributes views and re-loading data.
     */
    fun refresh() {
        // The build comes first, because fillValues finds the input views through the maps it
        // creates.
        buildFieldViews()
        fillValues()
    }

    /**
     * Save values of all input fields.
     * If notify is true, an "attributes saved" message is shown as well.
     */
    fun saveValues(notify: Boolean) {

        // Values can only be saved against an existing feature.
        if (itemId == null) {
            return
        }
        val featureId = itemId ?: return
        // If no feature has this id, nothing is saved.
        val feature = Feature.load(featureId) ?: return
        // Every field of the layer is written on each call, even fields that were not edited; a
        // field with no view is saved as an empty string.
        for (field in feature.layer().attachments()) {
            var value = ""
            val view = attributeViews[field.name()]
            if (view is EditText) {
                value = view.text.toString().trim()
            } else if (view is Spinner) {
                val selected = view.selectedItem
                if (selected != null) {
                    value = selected.toString()
                }
            } else if (view is ImageButton) {
                // For media buttons the saved value is the file name in the tag, or "" when there
                // is no file.
                value = if (view.tag != null) view.tag.toString() else ""
            }
            // Each value is saved under the field key together with the type's key.
            AttachmentSaver(featureId, field.key, field.type().key(), value).save()
        }
        if (notify) {
            // Called with false after a media delete, so only the "deleted" toast appears.
            showToast(this, R.string.attributes_saved)
        }

        // Update the map marker if appropriate.
        val nameAttrib = feature.attachments()[feature.layer().nameField()]
        // If the layer's name field has no stored value, the map is left unchanged.
        val text = nameAttrib?.value() ?: return

        // Only the map object for this feature is updated: a point is added again, and a line or
        // polygon gets a new label.
        when (feature.geometryType()) {
            GeometryType.POINT -> {
                val mapLayer: MapLayer? = AppUtils.getMapLayer()
                // The feature's marker is drawn again from its saved rows and values.
                mapLayer?.featureStore?.addFeature(feature)
            }
            GeometryType.LINE -> {
                val mapLayer: MapLayer? = AppUtils.getMapLayer()
                // The first polyline whose featureId() contains this id is chosen; if there is
                // none, nothing is relabelled.
                val polyline: MapPolyline? = mapLayer?.polylines?.firstOrNull {
                    it.featureId().contains(featureId)
                }
                if (polyline != null) {
                    polyline.setLabel(text)
                }
            }
            GeometryType.POLYGON -> {
                val mapLayer: MapLayer? = AppUtils.getMapLayer()
                // Matches in the same way as lines, with a containment check on featureId().
                val polygon: MapPolygon? = mapLayer?.polygons?.firstOrNull {
                    it.featureId().contains(featureId)
                }
                if (polygon != null) {
                    polygon.setLabel(text)
                }
            }
        }
    }

    /** The name LineAttributeFragment refreshes the fields by. */
    fun update() = refresh()

    /**
     * Attempt to load the feature or return null if one cannot be found.
     *
     * @return The Feature or null.
     */
    fun loadFeature(): Feature? {
        // Returns null both when no item id is set and when Feature.load finds nothing.
        return if (itemId == null) {
            null
        } else {
            Feature.load(itemId ?: return null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requireArguments throws if the fragment was created without the bundle built by the
        // factory methods.
        val bundle = requireArguments()
        super.onCreate(savedInstanceState)
        // Read from the bundle so the ids come back when the system recreates the fragment; the
        // layer id is required, and the item id may be absent.
        layerId = bundle.getString(ARG_LAYER_ID)!!
        itemId = bundle.getString(ARG_ITEM_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_attribute_list, container, false)
    }

    /**
     * The order matters: the save handler is attached, the views are built and filled, then the
     * enabled state is applied to all inputs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(ViewIds.saveButton).setOnClickListener {
            saveValues(true)
        }
        buildFieldViews()
        fillValues()
        val layer: Layer? = Layer.find(layerId)
        // Inputs are enabled only when the layer's kind equals the exact string "Tube Well"; any
        // other kind, or a missing layer, disables them.
        tubeWell = "Tube Well" == layer?.kind()
        // This also stores the flag that fillValues uses on later refreshes.
        setInputsEnabled(tubeWell)
    }

    /**
     * The value is written to the shared companion flag, so it affects every instance that fills
     * its values after this call.
     */
    fun setInputsEnabled(enabled: Boolean) {
        tubeWell = enabled
        // Labels, inputs, the save button and the container are all switched together; views
        // created by a later rebuild start enabled until fillValues or this method changes them.
        view?.findViewById<LinearLayout?>(ViewIds.attributeLayout)?.isEnabled = enabled
        view?.findViewById<ImageButton?>(ViewIds.saveButton)?.isEnabled = enabled
        for (field in attributeViews.keys) {
            labelViews[field]?.isEnabled = enabled
            attributeViews[field]?.isEnabled = enabled
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object AttributeListFactory {
        private const val ARG_LAYER_ID = "layer_id"
        private const val ARG_ITEM_ID = "itemID"

        /**
         * One flag for the whole process, not one per fragment.
         */
        private var tubeWell = false

        /**
         * Create a fragment for editing the attributes of a given layer.
         *
         * @param layerId The id for the layer to show/edit attributes for.
         * @return A new instance of fragment AttributeListFragment.
         */
        /** The names the record and info fragments create this fragment by. */
        fun newInstance(layerId: String) = newInstanceForLayer(layerId)
        /**
         * Returns the companion object itself, so callers can reach the factory functions through
         * a value.
         */
        val factory: AttributeListFactory get() = this
        fun create(layerId: String) = newInstanceForLayer(layerId)
        fun create(feature: Feature) = newInstanceForFeature(feature)

        /**
         * Creates a fragment with no item id, so saving and media capture do nothing until itemId
         * is set.
         */
        fun newInstanceForLayer(layerId: String): AttributeListFragment {
            val fragment = AttributeListFragment()
            val args = Bundle()
            args.putString(ARG_LAYER_ID, layerId)
            // The field is set directly as well as through arguments, so it is usable before
            // onCreate runs.
            fragment.layerId = layerId
            fragment.arguments = args
            return fragment
        }

        /**
         * Create a fragment showing the attributes of a given feature.
         *
         * @param feature The feature whose attributes are shown.
         * @return A new instance of fragment AttributeListFragment.
         */
        fun newInstanceForFeature(feature: Feature): AttributeListFragment {
            // Both ids are written into the bundle for recreation and set on the fields for
            // immediate use.
            val fragment = AttributeListFragment()
            val args = Bundle()
            args.putString(ARG_LAYER_ID, feature.layerId())
            args.putString(ARG_ITEM_ID, feature.itemId())
            fragment.arguments = args
            fragment.layerId = feature.layerId()
            // The view does not exist yet, so the setter only stores the id here.
            fragment.itemId = feature.itemId()
            return fragment
        }

        /**
         * Decode the EXIF thumbnail of a photo file.
         *
         * @param path file path for the photo to decode
         * @return a BITMAP
         */
        @Throws(IOException::class)
        fun decodeThumbnail(path: String): Bitmap {
            // The ExifInterface constructor can throw IOException; the thumbnail is null when the
            // file has no embedded one, in which case a length of 0 is passed.
            val imageData = ExifInterface(path).thumbnail
            return BitmapFactory.decodeByteArray(imageData, 0, imageData?.size ?: 0)
        }

        /**
         * A single LayoutParams object is shared by every button that shows a picture.
         */
        val fullWidthParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        /**
         * Reused by every media button while it shows only its icon.
         */
        private val wrapParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }
    /**
     * Used only for spinners; it saves a selection only when the position differs from the one
     * stored in the spinner's tag.
     */
    class SpinnerSelectionListener(private val spinner: Spinner, private val fragment: AttributeListFragment) :
        AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // When no tag has been stored yet, getTag returns null, which never equals a position,
            // so the first callback counts as a change.
            if (spinner.getTag(R.id.pos) != position) {
                if (Config.autoSaveEnabled()) {
                    fragment.saveValues(true)
                }
                // The position is stored even when auto-save is off, so enabling auto-save later
                // does not save the same selection again.
                spinner.setTag(R.id.pos, position)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // Do nothing.
        }
    }
}
