/*
 * Base for requests sent through a GrowthApi client, carrying the standard query parameters every
 * call shares. Each parameter is a @Key field, which the client library reads when it builds the
 * request URL. Setters store the value and return the same request so calls chain. The overrides
 * of library setters only narrow the return type, so chaining keeps this type.
 */
package bralelix.renvivex.backend2.growthApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

public abstract class GrowthApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * Subclasses pass the HTTP method, URI template, optional body and response class. The client
     * is typed GrowthApi, which is what makes later downcasts of it hold.
     */
    public GrowthApiRequest(GrowthApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /** Data format for response. */
    @Key
    private java.lang.String alt;

    public java.lang.String getAlt() {
        return alt;
    }

    public GrowthApiRequest<T> setAlt(java.lang.String alt) {
        this.alt = alt;
        return this;
    }

    /** Selector specifying which fields to include in a partial response. */
    @Key
    private java.lang.String fields;

    public java.lang.String getFields() {
        return fields;
    }

    public GrowthApiRequest<T> setFields(java.lang.String fields) {
        this.fields = fields;
        return this;
    }

    /** API key. */
    @Key
    private java.lang.String key;

    public java.lang.String getKey() {
        return key;
    }

    public GrowthApiRequest<T> setKey(java.lang.String key) {
        this.key = key;
        return this;
    }

    /** OAuth 2.0 token for the current user. */
    @Key("oauth_token")
    private java.lang.String oauthToken;

    public java.lang.String getOauthToken() {
        return oauthToken;
    }

    public GrowthApiRequest<T> setOauthToken(java.lang.String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /** Returns response with indentations and line breaks. */
    @Key
    private java.lang.Boolean prettyPrint;

    public java.lang.Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public GrowthApiRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /** An opaque string that represents a user for quota purposes. */
    @Key
    private java.lang.String quotaUser;

    public java.lang.String getQuotaUser() {
        return quotaUser;
    }

    public GrowthApiRequest<T> setQuotaUser(java.lang.String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    /** IP address of the user. */
    @Key
    private java.lang.String userIp;

    public java.lang.String getUserIp() {
        return userIp;
    }

    public GrowthApiRequest<T> setUserIp(java.lang.String userIp) {
        this.userIp = userIp;
        return this;
    }

    @Override
    public final GrowthApi getAbstractGoogleClient() {
        // The cast cannot fail because the constructor accepts only a GrowthApi. Being final, the
        // method cannot be overridden to return some other client.
        return (GrowthApi) super.getAbstractGoogleClient();
    }

    @Override
    public GrowthApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (GrowthApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public GrowthApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (GrowthApiRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public GrowthApiRequest<T> set(String parameterName, Object value) {
        // Fills the @Key field when the name matches one, such as alt, and otherwise stores the
        // name as an extra parameter. The cast holds because the base returns this same object.
        return (GrowthApiRequest<T>) super.set(parameterName, value);
    }
}
