/*
 * Wraps a generated Cloud Endpoints client for user tones, with a blocking insert and a blocking
 * per-account listing. The companion builds the client from a supplied credential, and callers
 * must run both methods off the main thread because each waits on a network round trip.
 */
package bralelix.renvivex.networkRequests

import androidx.annotation.NonNull
import androidx.annotation.WorkerThread
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.extensions.android.json.AndroidJsonFactory
import com.google.api.client.http.HttpRequestInitializer
import bralelix.renvivex.Helpers.Constants
import bralelix.renvivex.backend2.userToneEndpointApi.UserToneEndpointApi
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone
import timber.log.Timber

class UserToneApi private constructor(credential: HttpRequestInitializer) {
    private val userToneEndpointApi: UserToneEndpointApi = UserToneEndpointApi.Builder(AndroidHttp.newCompatibleTransport(),
                    AndroidJsonFactory(),
                    credential)
                    .setRootUrl(Constants.backendUrl("https://sample-project.example/_ah/api/"))
                    .build()

    @WorkerThread
    fun insertNewUserTone(userTone: UserTone): UserTone? {
        // Any exception from execute reaches the caller, unlike the listing below, which catches
        // and logs.
        return userToneEndpointApi.insert(userTone).execute()
    }

    @WorkerThread
    fun listAllUserTones(accountEmail: String): List<UserTone> {
        // Starts as an empty list, so a failed call or a response with no items yields an empty
        // result rather than null.
        var userTones:List<UserTone> = ArrayList()
        try {
            val listUserTones = userToneEndpointApi.getUser(accountEmail).execute()
            val items = listUserTones.items
            if (items != null) {
                userTones = items
            }
        } catch (e: Exception) {
            Timber.e(e, "UserToneApi: Failed Retrieving tones")
        }
        return userTones
    }

    companion object {
        private var mInstance: UserToneApi? = null
        private const val TAG = "UserToneApi"

        /**
         * @param credential credential to be used
         * @return new UserToneApi instance
         */
        @Synchronized
        fun getInstance(@NonNull  credential: HttpRequestInitializer): UserToneApi {
            // Each call discards the previous instance and builds a new one, so a changed
            // credential takes effect on the next call.
            mInstance = null
            mInstance = UserToneApi(credential)
            return mInstance as UserToneApi
        }
    }
}
