/*
 * Holds the activity and, on a successful login, calls its uploadProject once more.
 */
package np.com.softwel.nwash_wq

import app.localdb.LoginDialogFragment

/**
 * Login shown by MapsActivity.uploadProject when no saved login works: once logged in, the upload
 * goes on (to its confirm).
 */
class LoginResultListener(private val activity: MapsActivity) : LoginDialogFragment.LoginListener {
    override fun onLoginSuccess(email: String?) {
        activity.uploadProject()
    }
}
