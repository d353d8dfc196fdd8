/*
 * Shared base for the three requests that holds the common query parameters as @Key fields. When a
 * request is built, the library writes each non-null field into the URL query string and leaves
 * out fields that are still null. Every setter stores its value and returns this for chaining, and
 * subclasses override the setters only to narrow the return type.
 */
package bralelix.renvivex.backend2.userToneEndpointApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

public abstract class UserToneEndpointApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    @Key
    private String alt;

    public UserToneEndpointApiRequest(UserToneEndpointApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    public String getAlt() {
        return alt;
    }

    public UserToneEndpointApiRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public UserToneEndpointApiRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    @Key

    private String fields;

    public String getKey() {
        return key;
    }

    public UserToneEndpointApiRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    @Key
    private String key;
    public String getOauthToken() {
        return oauthToken;
    }

    public UserToneEndpointApiRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /**
     * The explicit name makes the query parameter oauth_token rather than the Java field name
     * oauthToken.
     */
    @Key("oauth_token")
    private String oauthToken;

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public UserToneEndpointApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    @Key
    private Boolean prettyPrint;

    public String getQuotaUser() {
        return quotaUser;
    }

    public UserToneEndpointApiRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public UserToneEndpointApiRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    @Key
    private String quotaUser;

    @Key
    private String userIp;

    /**
     * The cast holds because the constructor only accepts a UserToneEndpointApi as its client.
     */
    public final UserToneEndpointApi getAbstractGoogleClient() {
        return (UserToneEndpointApi) super.getAbstractGoogleClient();
    }

    public UserToneEndpointApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (UserToneEndpointApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    public UserToneEndpointApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (UserToneEndpointApiRequest<T>) super.setRequestHeaders(headers);
    }

    public UserToneEndpointApiRequest<T> set(String parameterName, Object value) {
        return (UserToneEndpointApiRequest<T>) super.set(parameterName, value);
    }
}
