/*
 * A function object: invoking it starts a MapUploader for the given activity and returns true once
 * upload() returns.
 */
package np.com.softwel.nwash_wq

import app.localdb.MapUploader

/**
 * Positive action of the upload confirm (MapsActivity.uploadProject): sends the open project to the
 * server. Returning true lets the confirm dialog close.
 */
class UploadCallback(private val activity: MapsActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        MapUploader(activity).upload()
        return true
    }
}
