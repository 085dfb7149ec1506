/*
 * Shows a dialog that previews a photo file from the photos folder and, once a location is known,
 * stores it as a Photo record, writes the coordinates into the file's EXIF GPS tags and passes the
 * record to a SaveListener. The location comes either from a point given through setInitialPoint
 * or from NmeaParser updates, which reach showLocation on the UI thread. The latitude, longitude
 * and altitude fields also serve as the readiness check for Save. setFileName must be called
 * before the dialog is created, and the Save and Cancel handlers are attached only once the dialog
 * is shown.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.photo.Photo
import app.storage.UnitFormatter
import app.storage.getPhotosFolder
import app.storage.showToast
import app.geo.LatLng
import java.io.File
import java.io.IOException
import java.util.UUID
import np.com.softwel.nwash_wq.R

class AddPhotoDialog: DialogFragment(), LocationListener {

    /**
     * Receives the Photo after saveToDb has stored it and before the dialog is dismissed.
     */
    fun interface SaveListener {
        fun onPhotoSaved(item: Photo)
    }

    private var listener: SaveListener? = null
    private var initialPoint: LatLng? = null
    /**
     * Read in onCreateDialog to load the preview, so it must be set before the dialog is created,
     * or the lateinit access throws.
     */
    private lateinit var fileName: String

    lateinit var alertDialog: AlertDialog
    private var photoView: ImageView? = null
    private var accuracyView: TextView? = null
    private var longitudeView: TextView? = null
    private var latitudeView: TextView? = null
    private var remarksInput: EditText? = null
    private var captionView: TextView? = null
    private var elevationView: TextView? = null
    private var imageView: ImageView? = null
    // -1.0 means the value has not been recorded yet
    private var latitude = -1.0
    private var longitude = -1.0
    private var altitude = -1.0
    private var timestamp = 0L
    /**
     * Copied from the GeoPoint in showLocation, or set to the current time and 0 when an initial
     * point is used.
     */
    private var fixTimestamp = 0L
    private var fixQuality = 0

    fun setSaveListener(lis: SaveListener) {
        listener = lis
    }

    /**
     * A non-null point replaces live NMEA updates: onCreateDialog fills in the location once and
     * hides the accuracy line.
     */
    fun setInitialPoint(pt: LatLng?) {
        initialPoint = pt
    }

    fun setFileName(name: String) {
        fileName = name
    }

    // Buttons get their own click listeners so that Save does not close the dialog without a location
    private fun attachButtonListeners(di: DialogInterface) {
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton.setOnClickListener(saveClickListener)
        negativeButton.setOnClickListener(cancelClickListener)
    }

    private fun deleteFileOnDismiss(di: DialogInterface) {
        val f = File(getPhotosFolder(), fileName)
        f.delete()
    }

    private val saveClickListener = View.OnClickListener {
        onSaveClicked(it)
    }

    private val cancelClickListener = View.OnClickListener {
        onCancelClicked(it)
    }

    private fun onSaveClicked(view: View) {
        // All three values must differ from -1.0. With an initial point, altitude is set to 0.0,
        // so Save passes at once. Without one, Save waits for the first onPointChanged.
        if (latitude != -1.0 && longitude != -1.0 && altitude != -1.0) {
            val uuid = UUID.randomUUID().toString()
            val remarks = remarksInput!!.text.toString()
            val photo = Photo(uuid, latitude, longitude, altitude, remarks, timestamp, fixTimestamp, fixQuality, fileName)
            // The record is stored before the EXIF step, so a failure while writing tags leaves
            // the record in place.
            photo.saveToDb()
            try {
                val ei = ExifInterface(File(getPhotosFolder(), fileName).absolutePath)
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, UnitFormatter.formatGpsRational(latitude))
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, UnitFormatter.formatGpsRational(longitude))
                // The sign goes into the reference tags, and zero counts as negative. For example,
                // latitude -33.9 gives S, and a latitude of exactly 0 also gives S. Longitude
                // follows the same rule with E and W.
                if (latitude > 0) {
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                } else {
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
                }
                if (longitude > 0) {
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
                } else {
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
                }
                ei.setAltitude(altitude)
                ei.saveAttributes()
            } catch (ex: IOException) {
            }
            // An IOException from the EXIF step is caught and ignored, so the listener is still
            // notified and the dialog still closes.
            listener?.onPhotoSaved(photo)
            alertDialog.dismiss()
        } else {
            val ctx = context
            if (ctx != null) {
                // The dialog stays open, so the user can wait for a fix and press Save again.
                showToast(getString(R.string.location_not_recorded))
            }
        }
    }

    /**
     * Deletes the photo file first, then closes the dialog.
     */
    private fun onCancelClicked(view: View) {
        val f = File(getPhotosFolder(), fileName)
        f.delete()
        alertDialog.dismiss()
    }

    /**
     * Stores every field that onSaveClicked needs and shows them. formatLatLng returns the
     * latitude text at index 0 and the longitude text at index 1.
     */
    private fun showLocation(point: GeoPoint) {
        latitude = point.latitude
        longitude = point.longitude
        altitude = point.altitude
        timestamp = point.timestamp
        fixTimestamp = point.fixTimestamp
        fixQuality = point.fixType.code
        val latLngText = UnitFormatter.formatLatLng(latitude, longitude, true)
        latitudeView!!.text = getString(R.string.latitude_value, latLngText[0])
        longitudeView!!.text = getString(R.string.longitude_value, latLngText[1])
        elevationView!!.text = getString(R.string.elevation_value, UnitFormatter.formatLengthPrecise(altitude))
        accuracyView!!.text = getString(R.string.accuracy_value, UnitFormatter.formatDistance(point.accuracy))
    }

    /**
     * The update touches views, so it is posted with runOnUiThread. If the fragment has no
     * activity, the update is dropped.
     */
    override fun onPointChanged(point: GeoPoint) {
        val activity = getActivity()
        if (activity != null) {
            activity.runOnUiThread {
                showLocation(point)
            }
        }
    }

    override fun onReset() {
    }

    override fun onFileReceived(fileName: String, size: Long) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeps the fragment, and with it the recorded location fields, across configuration
        // changes. onDestroyView checks this flag.
        setRetainInstance(true)
        val inflater = requireActivity().layoutInflater
        val v = inflater.inflate(R.layout.dialog_add_photo, null, false)
        accuracyView = v.findViewById(R.id.lblAccuracy)
        imageView = v.findViewById(R.id.img)
        photoView = v.findViewById(R.id.img)
        captionView = v.findViewById(R.id.textView14)
        elevationView = v.findViewById(R.id.lblElv)
        remarksInput = v.findViewById(R.id.txtRemarks)
        latitudeView = v.findViewById(R.id.lblLat)
        longitudeView = v.findViewById(R.id.lblLon)
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Save Photo")
        builder.setView(v)
        builder.setPositiveButton("Save", null)
        builder.setNegativeButton("Cancel", null)
        // The preview is loaded from the same file that Save tags and Cancel deletes.
        photoView!!.setImageURI(Uri.parse(File(getPhotosFolder(), fileName).absolutePath))
        alertDialog = builder.create()
        alertDialog.setOnShowListener {
            attachButtonListeners(it)
        }
        alertDialog.setOnDismissListener {
            deleteFileOnDismiss(it)
        }

        // Without an initial point, this registers for NMEA updates. onDestroyView removes the
        // registration.
        if (initialPoint == null) {
            NmeaParser.addListener(this)
        } else {
            latitude = initialPoint!!.lat
            longitude = initialPoint!!.lon
            altitude = 0.0
            timestamp = System.currentTimeMillis()
            fixTimestamp = System.currentTimeMillis()
            fixQuality = 0
            val latLngText = UnitFormatter.formatLatLng(latitude, longitude, true)
            latitudeView!!.text = getString(R.string.latitude_value, latLngText[0])
            longitudeView!!.text = getString(R.string.longitude_value, latLngText[1])
            elevationView!!.text = getString(R.string.elevation_value, UnitFormatter.formatLengthPrecise(altitude))
            accuracyView!!.visibility = View.GONE
        }

        return alertDialog
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // For a retained instance, clearing the dismiss message stops the view teardown from
            // dismissing the dialog.
            dialog!!.setDismissMessage(null)
        }
        NmeaParser.removeListener(this)
        super.onDestroyView()
    }
}
