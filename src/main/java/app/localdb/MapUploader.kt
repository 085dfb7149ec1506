/*
 * Uploads the current project's exported .swmz file as a multipart form to an endpoint chosen by
 * the project's water quality type, with a progress dialog shown meanwhile. ProjectSync.sync()
 * runs first, on the calling thread, before the file is read. The request is enqueued, so its
 * result arrives on an OkHttp thread, and UI work is posted back with runOnUiThread. On success
 * every WaterQualitySample and SanitaryInspection row is marked is_new='0'.
 */
package app.localdb

import android.app.ProgressDialog
import android.widget.Toast
import app.project.ProjectDb
import app.project.ProjectSync
import app.storage.getExportFolder
import np.com.softwel.nwash_wq.MapsActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

class MapUploader (val activity: MapsActivity) {
    fun upload() {
        val ptype = ProjectDb.current!!.getWqType()
        var url: String
        // Any value other than PointSource or TubeWell goes to upload_project.
        when(ptype) {
            ProjectType.PointSource -> url = baseUrl + "waterquality/upload_pointsource"
            ProjectType.TubeWell -> url = baseUrl + "waterquality/upload_tubewell"
            else -> url = baseUrl + "waterquality/upload_project"
        }

        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Uploading...")
        progressDialog.show()

        ProjectSync.sync()

        val exportDir = getExportFolder()
        val fileToUpload = File(exportDir, "${ProjectDb.current!!.projectName}.swmz")
        val client = OkHttpClient()
        val octetStream = "application/octet-stream".toMediaTypeOrNull()!!
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${LoginService.getToken()}")
            .addHeader("Content-Type","application/json")
            .post(MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("UserEmail", LoginService.getSavedEmail())
                .addFormDataPart("SwmzFile", "${ProjectDb.current!!.projectName}.swmz", RequestBody.create(octetStream, fileToUpload))
                .build())
            .build()
        client.newCall(request).enqueue(object : Callback {
            // The dialog is dismissed for every response, successful or not; onFailure handles the
            // case where no response arrives at all.
            override fun onResponse(call: Call, response: Response) {
                activity.runOnUiThread {
                    progressDialog.dismiss()
                }
                if (response.isSuccessful) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Upload Successful!", Toast.LENGTH_SHORT).show();
                    }
                    // These updates run on the callback thread, not the UI thread, and only after
                    // a successful status.
                    ProjectDb.current!!.execSql("UPDATE WaterQualitySample SET is_new='0';")
                    ProjectDb.current!!.execSql("UPDATE SanitaryInspection SET is_new='0';")
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Upload Failed! Code ${response.code}", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(activity, "Upload Failed!", Toast.LENGTH_SHORT).show();
                }
            }
        })
    }
}
