/*
 * Signs a user in against a JSON login endpoint with OkHttp and keeps the email, password, user
 * id, token and training flag in the default shared preferences. login blocks the calling thread
 * and returns a LoginResult, so callers run it off the main thread. loginAsync enqueues the same
 * request and reports only true or false through a callback. Both store the credentials and the
 * server-issued id and token when the reply's success field is 1, and wipe them when the login is
 * rejected. The Saved variants replay whatever credentials the preferences hold at that moment.
 */
package app.localdb

import app.storage.AppUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object LoginService {

    fun getSavedEmail(): String {
        // A missing key yields the empty-string default, so an absent value never trips the !!.
        return AppUtils.getDefaultPreferences().getString("Email", "")!!
    }
    fun getSavedPassword(): String {
        return AppUtils.getDefaultPreferences().getString("Password", "")!!
    }
    fun getToken(): String {
        return AppUtils.getDefaultPreferences().getString("Token", "")!!
    }
    fun getUserId(): Int {
        // -1 means no user is signed in; clearCredentials writes it back.
        return AppUtils.getDefaultPreferences().getInt("UserID", -1)
    }
    fun isTraining(): Boolean {
        return AppUtils.getDefaultPreferences().getBoolean("IsTraining", false)
    }
    fun setIsTraining(value: Boolean) {
        // commit writes synchronously, unlike the save functions below, which use apply.
        AppUtils.getDefaultPreferences().edit().putBoolean("IsTraining", value).commit()
    }

    fun getLoginUrl(): String {
        return baseUrl + "applogin"
    }

    fun login(email: String, pwd: String,isTraining:Boolean): LoginResult {

        return try {
            // The old flag is kept so a rejected login can restore it; the new flag is stored
            // before the request is sent.
            val wasTraining = isTraining()
            setIsTraining(isTraining)

            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
            val body = JSONObject().put("Email", email).put("Password", pwd).toString()
            val reqBody = RequestBody.create(mediaType, body)

            val req = Request.Builder()
                .url(getLoginUrl())
                .post(reqBody)
                .build()

            val resp = OkHttpClient().newCall(req).execute()

            // A 404 returns NoConnection but, unlike other failures, leaves the stored credentials
            // and the new training flag in place.
            if (resp.code == 404) {
                return LoginResult.NoConnection
            }

            // Any other non-2xx code wipes the stored credentials, while the training flag keeps
            // its new value.
            if (!resp.isSuccessful) {
                clearCredentials()
                return LoginResult.NoConnection
            }

            // An empty or non-JSON body makes JSONObject throw, and the outer catch turns that
            // into NoConnection.
            val jsonString = resp.body?.string() ?: ""
            val json = JSONObject(jsonString)

            // The value is compared as text, so both a numeric 1 and a string "1" count, while
            // true or 0 do not.
            val success = json.get("success").toString() == "1"

            if (success) {
                saveEmail(email)
                savePassword(pwd)
                // id must parse as an Int. If it does not, the exception reaches the catch after
                // the email and password have already been saved.
                saveUserId(json.get("id").toString().toInt())
                saveToken(json.get("token").toString())
            } else {
                // Restores the flag from before this attempt, so a rejected login does not switch
                // training mode.
                setIsTraining(wasTraining)
                clearCredentials()
            }

            if(success) {
                return LoginResult.Ok
            }else{
                return LoginResult.WrongPassword
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Network errors and malformed replies all end here, and the stored training flag may
            // already hold the new value.
            LoginResult.NoConnection
        }
    }

    /**
     * Unlike login, this neither reads nor changes the training flag. Unless the request cannot be
     * built, onComplete runs on an OkHttp callback thread, not the main thread.
     */
    fun loginAsync(email: String, pwd: String, onComplete: (Boolean) -> Unit) {

        try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
            val body = JSONObject().put("Email", email).put("Password", pwd).toString()
            val requestBody = RequestBody.create(mediaType, body)

            val request = Request.Builder()
                .url(getLoginUrl())
                .post(requestBody)
                .build()

            OkHttpClient().newCall(request)
                .enqueue(object : Callback {

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {

                        // Any non-2xx reply, 404 included, clears the credentials and reports
                        // false.
                        if (!response.isSuccessful) {
                            clearCredentials()
                            onComplete(false)
                            return
                        }

                        var success = false
                        try {
                            val jsonString = response.body?.string() ?: ""
                            val json = JSONObject(jsonString)

                            success = json.get("success").toString() == "1"

                            if (success) {
                                saveEmail(email)
                                savePassword(pwd)
                                saveUserId(json.get("id").toString().toInt())
                                saveToken(json.get("token").toString())
                            } else {
                                clearCredentials()
                            }
                        } catch (e: Exception) {
                            // A body that is not the expected JSON counts as a failed login.
                            e.printStackTrace()
                            success = false
                        }

                        onComplete(success)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        onComplete(false)
                    }
                })

        } catch (e: Exception) {
            // Reached only if building or enqueuing the request fails, for example with an invalid
            // URL; onComplete then runs on the caller's thread.
            e.printStackTrace()
            onComplete(false)
        }
    }

    /**
     * Resets the id to -1 and the strings to empty, and leaves the training flag untouched.
     */
    fun clearCredentials(){
        saveUserId(-1)
        saveEmail("")
        savePassword("")
        saveToken("")
    }

    fun loginSavedAsync(onComplete: (Boolean) -> Unit) {
        // If nothing is saved, this posts an empty email and password.
        loginAsync(
            getSavedEmail(),
            getSavedPassword(),
            onComplete
        )
    }

    fun loginSaved():LoginResult {

        // Passes in the stored training flag, so a rejected replay restores the same value it
        // already had.
        return login(
            getSavedEmail(),
            getSavedPassword(),
            isTraining()
        )
    }

    /**
     * The save functions use apply: the disk write happens asynchronously, but later reads in this
     * process see the new value at once.
     */
    fun saveEmail(value: String) {
        AppUtils.getDefaultPreferences().edit().putString("Email", value).apply()
    }
    fun savePassword(value: String) {
        AppUtils.getDefaultPreferences().edit().putString("Password", value).apply()
    }
    fun saveToken(value: String) {
        AppUtils.getDefaultPreferences().edit().putString("Token", value).apply()
    }
    fun saveUserId(value: Int) {
        AppUtils.getDefaultPreferences().edit().putInt("UserID", value).apply()
    }
}
