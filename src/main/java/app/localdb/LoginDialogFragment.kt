/*
 * Shows a login dialog filled in from the stored email, password and training flag, and runs the
 * sign-in off the main thread. The Login and Cancel buttons are created with no listener. Their
 * click handlers are attached once the dialog is shown, so pressing Login runs submitLogin without
 * closing the dialog by itself. login shows a progress dialog and calls LoginService.login inside
 * an AsyncTask. Back on the main thread, it either tells the listener and closes the dialog, or
 * clears stored credentials and shows a toast for the kind of failure.
 */
package app.localdb

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import np.com.softwel.nwash_wq.R

class LoginDialogFragment : DialogFragment() {

    /**
     * Implemented by the host to learn which email signed in; it is called only on an Ok result.
     */
    interface LoginListener {
        fun onLoginSuccess(email: String?)
    }

    private var emailInput: EditText? = null
    private var passwordInput: EditText? = null
    private var trainingCheckBox: CheckBox? = null
    /**
     * If this is null, a successful login only shows the toast and closes the dialog.
     */
    var listener: LoginListener? = null

    /**
     * Created anew on every login call; it is shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Set from the background thread when LoginService.login throws; nothing in this class sets it
     * back to false.
     */
    var noConnection = false
    /**
     * Assigned in onCreateDialog; the button and flag helpers read it, so they only work after the
     * dialog has been created.
     */
    lateinit var loginDialog: AlertDialog

    // ================= DIALOG FLAGS =================

    private fun clearDialogFlags(di: DialogInterface) {
        // Let the soft keyboard appear for the dialog's input fields
        loginDialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
    }

    // ================= BUTTON SETUP =================

    private fun setupButtons(di: DialogInterface) {
        // AlertDialog buttons exist only once the dialog is shown, which is why this runs from the
        // show listener.
        val loginButton = loginDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val cancelButton = loginDialog.getButton(DialogInterface.BUTTON_NEGATIVE)

        // Replacing the button's click listener keeps the dialog open after Login is pressed, so
        // it closes only on success in onPostExecute.
        loginButton.setOnClickListener {
            onLoginClicked(it)
        }

        cancelButton.setOnClickListener {
            onCancelClicked(it)
        }
    }

    private fun onLoginClicked(view: View) {
        submitLogin()
    }

    private fun onCancelClicked(view: View) {
        loginDialog.dismiss()
    }

    // ================= DIALOG CREATION =================

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The view is inflated with no parent because the AlertDialog attaches it itself.
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_login, null)

        // These casts throw if the layout lacks these ids or they belong to other view types.
        passwordInput = view.findViewById<View>(R.id.input_password) as EditText
        emailInput = view.findViewById<View>(R.id.input_email) as EditText
        trainingCheckBox = view.findViewById<View>(R.id.chkTraining) as CheckBox

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)

        loginDialog = builder.create()

        loginDialog.setOnShowListener {
            clearDialogFlags(it)
        }

        // Must run after the three fields are looked up above, because fillFields dereferences
        // them with !!.
        fillFields()

        loginDialog.apply {
            setTitle("Login")

            // A null listener here only creates the button; its real handler is attached in
            // setupButtons.
            setButton(
                DialogInterface.BUTTON_POSITIVE,
                "Login",
                null as DialogInterface.OnClickListener?
            )

            setButton(
                DialogInterface.BUTTON_NEGATIVE,
                requireContext().getString(android.R.string.cancel),
                null as DialogInterface.OnClickListener?
            )

            setOnShowListener {
                setupButtons(it)
            }
        }

        return loginDialog
    }

    // ================= LOGIN =================

    fun login(email: String?, pwd: String?) {
        progressDialog = ProgressDialog(requireContext())
        progressDialog!!.setTitle("Logging in")
        progressDialog!!.setMessage("Signing In. Please wait...")
        // The credentials sent are read from the input fields at the moment login is called.
        val Email = emailInput?.text.toString()
        val Password = passwordInput?.text.toString()
        // Falls back to false if the checkbox was never found.
        val isTraining = trainingCheckBox?.isChecked ?: false

        object : AsyncTask<String, Int, LoginResult>() {

            override fun doInBackground(vararg params: String): LoginResult {
                return try {
                    // Any exception is mapped to NoConnection, so onPostExecute always receives a
                    // result.
                    LoginService.login(Email,Password,isTraining)
                } catch (e: Exception) {
                    noConnection = true
                    e.printStackTrace()
                    LoginResult.NoConnection
                }
            }


            override fun onPostExecute(result: LoginResult) {
                progressDialog!!.dismiss()
                // Ok passes the email parameter to the listener and then closes the dialog. Any
                // other result wipes the stored credentials and leaves the dialog open for another
                // try.
                if (result == LoginResult.Ok) {
                    listener?.onLoginSuccess(email)
                    Toast.makeText(
                        requireContext(),
                        "Login Successful!",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    loginDialog.dismiss()
                } else {
                    LoginService.clearCredentials()
                    if (result == LoginResult.NoConnection) {
                        Toast.makeText(
                            requireContext(),
                            "Unable to log in. Check internet connection.",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Incorrect username or password.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onPreExecute() {
                // Runs on the main thread before doInBackground, so the progress dialog appears
                // before the network call starts.
                progressDialog!!.show()
            }
        }.execute()
    }

    fun fillFields() {
        // Shows empty text when nothing is stored, since LoginService falls back to empty strings.
        emailInput!!.setText(LoginService.getSavedEmail())
        passwordInput!!.setText(LoginService.getSavedPassword())
        trainingCheckBox!!.isChecked = LoginService.isTraining()
    }

    /**
     * Called from the Login button; it hands the current field text on to login.
     */
    private fun submitLogin() {
        val email = emailInput!!.text.toString()
        val password = passwordInput!!.text.toString()
        login(email, password)
    }

    /**
     * An insertion-ordered map keyed by Int, emptied in onDestroyView.
     */
    var views: MutableMap<Int, View> = LinkedHashMap()
    fun clearViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
