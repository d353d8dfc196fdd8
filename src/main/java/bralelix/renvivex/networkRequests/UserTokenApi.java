/*
 * Fetches a user token from the backend endpoint service. getInstance builds the endpoint client
 * from the caller's request initializer and stores the context in a static field. getUserToken
 * then uses that context to check connectivity before it makes a blocking network call, so
 * getInstance must run first.
 */
package bralelix.renvivex.networkRequests;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.backend2.userTokenEndpointApi.UserTokenEndpointApi;
import bralelix.renvivex.backend2.userTokenEndpointApi.model.UserToken;

public class UserTokenApi {

    private final String TAG = this.getClass().getSimpleName();
    private static UserTokenApi mInstance;
    private UserTokenEndpointApi mUserTokenEndpointService;
    private static Context mContext;

    /**
     * Builds the generated endpoint client with the Android HTTP transport and JSON factory; the
     * initializer is applied to each request the client sends.
     */
    private UserTokenApi(HttpRequestInitializer httpRequestInitializer) {

        UserTokenEndpointApi.Builder builder = new UserTokenEndpointApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                httpRequestInitializer)
                .setRootUrl(Constants.backendUrl("https://endpoints.example/_ah/api/"));

        mUserTokenEndpointService = builder.build();


    }

    /**
     * Each call throws away the stored instance and builds a new one, and it replaces the shared
     * static context, so earlier instances also see the newest context.
     */
    public synchronized static UserTokenApi getInstance(Context context, @NonNull HttpRequestInitializer httpRequestInitializer) {
        mContext = context;
        mInstance = null;
        mInstance = new UserTokenApi(httpRequestInitializer);

        return mInstance;
    }

    /**
     * The request runs on the calling thread, so call this off the main thread; when offline it
     * throws an Error, which a catch of IOException does not catch.
     */
    public UserToken getUserToken(String userID) throws IOException {
        if (ConnectivityHelper.hasActiveInternetConnection(mContext)) {
            return mUserTokenEndpointService.getUserTokenByUser(userID).execute();
        }
        throw new Error("No Internet Connection");
    }
}
