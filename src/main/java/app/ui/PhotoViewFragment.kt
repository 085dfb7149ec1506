/*
 * Shows one photo marker in the sidebar: the image, its coordinates, elevation, time and optional
 * remarks. The photo is found by a UUID taken from the marker tag, which newInstance stores in the
 * arguments. Every action looks the record up again through loadPhotoRecord instead of keeping a
 * copy, so each action sees the current database state. The actions are opening the image in
 * another app, deleting the photo and its map markers, and editing the remarks. After a save the
 * text is rebuilt with refreshInfo. The click handlers are private extension functions in the
 * companion object, so they can reach the fragment's private members.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.photo.Photo
import app.storage.UnitFormatter
import app.storage.ViewIds
import app.storage.AppUtils
import app.storage.getPhotosFolder
import app.storage.showToast
import dialogs.TextInputDialog
import np.com.softwel.nwash_wq.R
import java.io.File

/**
 * Sidebar panel that shows the details of a photo marker and lets the user
 * delete it, view it externally, or edit its remarks.
 */
class PhotoViewFragment : BaseMapFragment() {

    /**
     * Assigned in onViewCreated from the "tag" argument. It must be set before refreshInfo or any
     * click handler runs.
     */
    private lateinit var markerTag: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photo_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "tag" argument throws here. newInstance is the path that supplies it.
        markerTag = arguments?.getString("tag")!!
        view.findViewById<ImageButton>(ViewIds.btnMaximize).apply {
            setOnClickListener { onMaximizeClicked(it) }
            // Sets the icon to match whatever size the sidebar already has when the panel opens.
            updateMaximizeIcon(this)
        }
        // Runs after markerTag is assigned, because it reads the record through the tag.
        refreshInfo()
        view.findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClicked(it) }
        view.findViewById<ImageButton>(ViewIds.btnDelete).setOnClickListener { confirmDelete(it) }
        view.findViewById<ImageView>(ViewIds.imgPhoto).setOnClickListener { openPhotoExternally(it) }
        view.findViewById<ImageButton>(ViewIds.btnEditRemarks).setOnClickListener { editRemarks(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rebuilds both the image and the info text from a fresh database read. It is called on
     * creation and after the remarks are saved.
     */
    private fun refreshInfo() {
        val record = loadPhotoRecord()

        requireView().findViewById<ImageView>(ViewIds.imgPhoto).apply {
            // PhotoFileName is relative to the photos folder.
            setImageURI(Uri.parse(File(getPhotosFolder(), record.PhotoFileName).absolutePath))
            adjustViewBounds = true
        }

        // The first element of the result holds the latitude text and the second holds the
        // longitude text.
        val coordinates = UnitFormatter.formatLatLng(record.lat, record.lon, false)
        var infoText = ""
        infoText += getString(R.string.latitude_value, coordinates[0]) + "\n"
        infoText += getString(R.string.longitude_value, coordinates[1]) + "\n"
        infoText += getString(R.string.elevation_value, UnitFormatter.formatLengthPrecise(record.elv)) + "\n"

        infoText += "Time: ${UnitFormatter.formatDateTime(record.time)}" + "\n"

        // With empty remarks, the info text ends after the time line and no remarks heading
        // appears.
        if (record.Remarks.isNotEmpty()) {
            infoText += "\n " + getString(R.string.remarks) + ": \n"
            infoText += "${record.Remarks}\n"
        }

        view?.findViewById<TextView>(ViewIds.txtPhotoInfo)?.text = infoText
    }

    // The second "||"-separated part of the marker tag identifies the photo.
    private fun loadPhotoRecord() = Photo.findByUuid(markerTag.split("||")[1])!!

    companion object Factory {
        /**
         * The tag goes into the arguments Bundle, so onViewCreated can read it even after Android
         * recreates the fragment.
         */
        fun newInstance(tag: String): PhotoViewFragment {
            val fragment = PhotoViewFragment()
            val args = Bundle()
            args.putString("tag", tag)
            fragment.arguments = args
            return fragment
        }

        private fun PhotoViewFragment.onMaximizeClicked(clickedView: View) {
            sidebarListener?.onMaximize()
            requireView().findViewById<ImageButton>(ViewIds.btnMaximize).apply {
                updateMaximizeIcon(this)
            }
        }

        private fun PhotoViewFragment.onCloseClicked(clickedView: View) {
            sidebarListener!!.onMinimize()
        }

        private fun PhotoViewFragment.confirmDelete(clickedView: View) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_photo)
                .setMessage(R.string.delete_photo_msg)
                .setIcon(R.drawable.ic_warning_black_36dp)
                .setPositiveButton(R.string.yes) {
                    // Deletion only happens when the user confirms. "No" just closes the dialog.
                    dialog, which ->
                    deletePhoto(dialog, which)
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        /**
         * The markers are removed from the map before the database row is deleted. Both steps need
         * the record, so it is loaded twice while it still exists. When no map layer is set, only
         * the database row is deleted.
         */
        private fun PhotoViewFragment.deletePhoto(
            dialog: DialogInterface?,
            which: Int
        ) {
            val mapController = AppUtils.mapLayer
            mapController?.removePhotoMarkers(this.loadPhotoRecord())
            this.loadPhotoRecord().deleteFromDb()
            showToast(R.string.photo_deleted)
            this.sidebarListener!!.onMinimize()
        }

        private fun PhotoViewFragment.openPhotoExternally(clickedView: View) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val appPackage = requireActivity().applicationContext.packageName
            val photoFile = File(getPhotosFolder(), this.loadPhotoRecord().PhotoFileName)
            // The authority is the app package name plus ".provider", so it has to match a
            // FileProvider declared with that authority. Otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(requireActivity(), "$appPackage.provider", photoFile)

            // Without this flag, the app that receives the content URI cannot read the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "image/*")
            startActivity(intent)
        }

        private fun PhotoViewFragment.editRemarks(clickedView: View) {
            val inputDialog: TextInputDialog = TextInputDialog.create(
                getString(R.string.edit_remarks),
                "",
                "",
                getString(R.string.save),
                getString(R.string.cancel),
                cancelable = true,
                cancelOnTouch = true,
                text = loadPhotoRecord().Remarks
            )
            // Reloads the record at save time, writes the new remarks, redraws the info text, and
            // always returns true to accept any input, including an empty string.
            inputDialog.setPositiveValidator { remarks ->
                val currentRecord = loadPhotoRecord()
                currentRecord.Remarks = remarks
                currentRecord.saveToDb()
                refreshInfo()
                true
            }
            inputDialog.show(parentFragmentManager, "")
        }

    }
}
