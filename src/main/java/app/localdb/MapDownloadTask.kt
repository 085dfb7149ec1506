/*
 * Runs an authenticated HTTP download on a background thread behind a blocking progress dialog,
 * then reports the result by toast and, on success, opens the map screen. onPreExecute builds the
 * dialog on the UI thread. doInBackground streams the response body into the file and records the
 * status code. onPostExecute dismisses the dialog and picks its message from that status code and
 * the boolean result.
 */
package app.localdb

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Downloads url into the projects folder as "<fileName>.swm2", then opens MapsActivity with that
 * name. The context is held weakly, so get() can return null; the toasts use the app context.
 */
class MapDownloadTask (private val context: WeakReference<Context>, private val url:String, private val fileName: String): AsyncTask<String, Void, Boolean>() {
    /**
     * Stays 0 when no response arrives, such as on a connection error, so the failure toast then
     * reads Code 0.
     */
    private var responseCode = 0
    private var progressDialog: ProgressDialog? = null

    override fun onPreExecute() {
        progressDialog = ProgressDialog(context.get())
        progressDialog!!.setTitle("Downloading Map")
        progressDialog!!.setMessage("Please Wait...")
        progressDialog!!.setCanceledOnTouchOutside(false)
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
        super.onPreExecute()
    }

    /**
     * params is never read; the URL and file name come from the constructor. Any exception is
     * caught and gives false, and onPostExecute then reports whatever responseCode was last set.
     */
    override fun doInBackground(vararg params: String): Boolean{
        var input: InputStream? = null
        var output: FileOutputStream? = null;
        try {
            Log.e("SWMZ", url)
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(200, TimeUnit.SECONDS)
                .readTimeout(200, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${LoginService.getToken()}")
                .addHeader("Content-Type","application/json")
                .build()
            val response = httpClient.newCall(request).execute()
            responseCode = response.code
            // A non-2xx status is kept in responseCode for the toast, so a 401 leads to the
            // not-logged-in message.
            if(!response.isSuccessful){
                return false
            }
            input = response.body?.byteStream()
            if (input == null) {
                return false
            }
            val file = File(getProjectsFolder(), "$fileName.swm2")
            output = FileOutputStream(file)
            // Copies in 4096-byte chunks until read returns -1, so the whole body is never held in
            // memory. Opening the stream overwrites any existing file with the same name.
            val data = ByteArray(4096)
            while (true) {
                val count = input.read(data)
                if(count == -1)
                    break
                output.write(data, 0, count)
            }
            output.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (ignored: IOException) {
            }
        }
        return false
    }

    override fun onPostExecute(result:Boolean) {
        progressDialog!!.dismiss()
        if(!result) {
            if(responseCode == 401) {
                Toast.makeText(App.AppContext, "User not Logged In.", Toast.LENGTH_SHORT).show()
            }
            else {
                Toast.makeText(App.AppContext, "Download Failed. Code $responseCode", Toast.LENGTH_SHORT).show()
            }
        }
        else {
            Toast.makeText(App.AppContext, "Download Complete", Toast.LENGTH_SHORT).show()
            val intent = Intent(App.AppContext, MapsActivity::class.java)
            intent.putExtra("projectName", fileName)
            // Skipped when the context is gone (e.g. the activity was destroyed); the downloaded
            // file is kept.
            context.get()?.startActivity(intent)
        }
    }
}
