/*
 * Keeps the application context in AppContext from onCreate on, so code without a Context can
 * reach one; reading it earlier throws. expiryDate is 0 because this build is a release.
 */
package np.com.softwel.nwash_wq

import android.app.Application
import android.content.Context
import app.storage.AppEdition

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext = applicationContext
    }

    companion object {
        lateinit var AppContext: Context

        /** The edition this build is; the evaluation and beta editions show their expiry date on the map. */
        val edition = AppEdition.RELEASE

        /** The last day of use of an evaluation or beta build, in epoch milliseconds; a release build has none. */
        fun expiryDate(): Long = 0L
    }
}
