/*
 * Holds the query parameters shared by both SonosControl requests and fixes the client type to
 * SonosControl. Each @Key field is read by name when the request URL is built. Non-null values
 * become query parameters and null ones are left out, so a request that sets none sends only its
 * path. Setters return this for chaining, and GetPlayers and Broadcast override them only to
 * narrow the return type.
 */
package bralelix.renvivex.backend2.sonosControl;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base of every SonosControl request: the standard query parameters of the service.
 */
public abstract class SonosControlRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * Public but typed to SonosControl, so a request of this family cannot be attached to another
     * client; uriTemplate is resolved against that client's base URL.
     */
    public SonosControlRequest(SonosControl client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /** Data format for the response. */
    @Key
    private String alt;

    /** Selector specifying which fields to include in a partial response. */
    @Key
    private String fields;

    /** API key. */
    @Key
    private String key;

    /**
     * Sent as the query parameter "oauth_token", not "oauthToken".
     */
    @Key("oauth_token")
    private String oauthToken;

    /**
     * Boxed so that null leaves the parameter out, while Boolean.FALSE is sent as
     * prettyPrint=false.
     */
    @Key
    private Boolean prettyPrint;

    /**
     * Sent under its field name, quotaUser, only when non-null.
     */
    @Key
    private String quotaUser;

    /**
     * Sent under its field name, userIp, only when non-null.
     */
    @Key
    private String userIp;

    public String getAlt() {
        return alt;
    }

    /**
     * Returns this typed as the base class; subclasses cast it back to their own type.
     */
    public SonosControlRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public SonosControlRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getKey() {
        return key;
    }

    public SonosControlRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public SonosControlRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public SonosControlRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public String getQuotaUser() {
        return quotaUser;
    }

    public SonosControlRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public SonosControlRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * This cast cannot fail, because the only constructor takes a SonosControl.
     */
    @Override
    public final SonosControl getAbstractGoogleClient() {
        return (SonosControl) super.getAbstractGoogleClient();
    }

    @Override
    public SonosControlRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        // Same covariant cast as the setters, which cannot fail because the superclass returns
        // this; with gzip turned off, the body is sent uncompressed.
        return (SonosControlRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public SonosControlRequest<T> setRequestHeaders(HttpHeaders headers) {
        // Cast back so callers can keep chaining the parameter setters after setting headers.
        return (SonosControlRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public SonosControlRequest<T> set(String parameterName, Object value) {
        // An unknown name is stored beside the @Key fields and sent as an extra query parameter; a
        // known name such as "fields" writes the matching field.
        return (SonosControlRequest<T>) super.set(parameterName, value);
    }
}
