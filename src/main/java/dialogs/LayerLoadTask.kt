/*
 * Fetches the WMS layer list for url on a background thread through WmsCapabilities.findLayers.
 * The result, which may be null, is handed to the callback on the main thread. A progress dialog
 * is shown in onPreExecute and dismissed in onPostExecute just before the callback.
 */
package dialogs

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import app.wms.WmsCapabilities
import app.wms.WmsLayerInfo as LayerInfo
import java.lang.ref.WeakReference

class LayerLoadTask(context: Context, private val url: String, lis: (ArrayList<LayerInfo>?) -> Unit) : AsyncTask<Unit, Unit, ArrayList<LayerInfo>?>() {
    private var callback: (ArrayList<LayerInfo>?) -> Unit = {}
    /**
     * Every use goes through get()?., so the show and dismiss calls are skipped once the reference
     * has been cleared.
     */
    private var progressDialog: WeakReference<ProgressDialog> = WeakReference(ProgressDialog(context))

    init {
        progressDialog.get()?.setTitle("Getting Layers")
        progressDialog.get()?.setMessage("Please Wait...")
        callback = lis
    }

    override fun doInBackground(vararg params: Unit): ArrayList<LayerInfo>? {
        return WmsCapabilities.findLayers(url)
    }

    override fun onPostExecute(result: ArrayList<LayerInfo>?) {
        progressDialog.get()?.dismiss()
        callback(result)
    }

    override fun onPreExecute() {
        progressDialog.get()?.show()
    }

}
