/*
 * Authorizes Google API HTTP requests with a token taken from a GoogleSignInAccount. initialize
 * gives each request a new RequestHandler, which acts both as the interceptor that sets the Bearer
 * header before every execution and as the handler that asks for one retry after the first 401.
 * Auth failures from getToken are wrapped in IOException subclasses, because the interceptor can
 * only throw IOException. setSelectedAccount must be called before any request runs, since
 * getToken and getSelectedAccountName read fields of the selected account. The back-off and
 * sleeper are only stored and returned through their accessors.
 */
package bralelix.renvivex;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.Beta;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sleeper;

import java.io.IOException;
import java.util.Collection;

@Beta
public class MyGoogleAccountCredential implements HttpRequestInitializer {

    private static final String TAG = "MyGoogleAccountCredential";
    final Context context;
    final String scope;
    private GoogleSignInAccount selectedAccount;
    private BackOff backOff;
    private Sleeper sleeper = Sleeper.DEFAULT;

    public MyGoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    /**
     * Scopes must be non-null and non-empty, or an IllegalArgumentException is thrown; for
     * example, scopes a and b become "oauth2: a b".
     */
    public static MyGoogleAccountCredential usingOAuth2(
            Context context, Collection<String> scopes) {
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        String scope = "oauth2: " + Joiner.on(' ').join(scopes);
        return new MyGoogleAccountCredential(context, scope);
    }


    public static MyGoogleAccountCredential usingAudience(Context context, String audience) {
        // An empty audience is rejected; audience x becomes "audience:x".
        Preconditions.checkArgument(audience.length() != 0);
        return new MyGoogleAccountCredential(context, "audience:" + audience);
    }


    public final MyGoogleAccountCredential setSelectedAccount(GoogleSignInAccount account) {
        selectedAccount = account;
        return this;
    }


    @Override
    public void initialize(HttpRequest request) {
        // A new handler for each request keeps the one-retry 401 state separate per request.
        RequestHandler handler = new RequestHandler();
        request.setInterceptor(handler);
        request.setUnsuccessfulResponseHandler(handler);
    }


    public final Context getContext() {
        return context;
    }


    public final String getScope() {
        return scope;
    }


    public final GoogleSignInAccount getSelectedAccount() {
        return selectedAccount;
    }


    public BackOff getBackOff() {
        return backOff;
    }


    public MyGoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }


    public final Sleeper getSleeper() {
        return sleeper;
    }


    public final MyGoogleAccountCredential setSleeper(Sleeper sleeper) {
        // A null sleeper is rejected by checkNotNull before it is stored.
        this.sleeper = Preconditions.checkNotNull(sleeper);
        return this;
    }


    public final String getSelectedAccountName() {
        return this.selectedAccount.getEmail();
    }


    public String getToken() throws IOException, GoogleAuthException {
        // Returns the ID token held by the selected account; the declared exceptions are the ones
        // the interceptor turns into IOException types.
        return this.selectedAccount.getIdToken();
    }

    @Beta
    class RequestHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {

        String token;

        /**
         * Records whether this request has already had its single 401 retry.
         */
        boolean received401;


        @Override
        public void intercept(HttpRequest request) throws IOException {
            try {
                // The token is read again on every execution, including the retry after a 401, so
                // the retry sends whatever token the account holds at that moment.
                token = getToken();
                request.getHeaders().setAuthorization("Bearer " + token);
            } catch (GooglePlayServicesAvailabilityException e) {
                // Each wrapper keeps the original exception, so callers catching IOException can
                // still reach the auth cause.
                throw new GooglePlayServicesAvailabilityIOException(e);
            } catch (UserRecoverableAuthException e) {
                throw new UserRecoverableAuthIOException(e);
            } catch (GoogleAuthException e) {
                throw new GoogleAuthIOException(e);
            }
        }


        // Retries once after the first 401 response
        @Override
        public boolean handleResponse(
                HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            // Returning true asks the HTTP library to retry; for example, a 401 followed by
            // another 401 gets true then false, so the second response goes back to the caller.
            if (response.getStatusCode() == 401 && !received401) {
                received401 = true;
                return true;
            }
            return false;
        }
    }
}
