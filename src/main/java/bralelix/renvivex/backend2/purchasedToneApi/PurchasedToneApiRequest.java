/*
 * Holds the query parameters shared by both PurchasedToneApi requests and fixes the client type to
 * PurchasedToneApi. Each @Key field is read by name when the request URL is built; non-null values
 * become query parameters and null ones are left out, so a request that sets none sends only its
 * path. Setters return this for chaining, and each concrete request overrides them only to narrow
 * the return type.
 */
package bralelix.renvivex.backend2.purchasedToneApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base of every PurchasedToneApi request: the standard query parameters of the service.
 */
public abstract class PurchasedToneApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * Public but typed to PurchasedToneApi, so a request of this family cannot be attached to
     * another client; uriTemplate is resolved against that client's base URL.
     */
    public PurchasedToneApiRequest(PurchasedToneApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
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
    public PurchasedToneApiRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public PurchasedToneApiRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getKey() {
        return key;
    }

    public PurchasedToneApiRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public PurchasedToneApiRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public PurchasedToneApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public String getQuotaUser() {
        return quotaUser;
    }

    public PurchasedToneApiRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public PurchasedToneApiRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * This cast cannot fail, because the only constructor takes a PurchasedToneApi.
     */
    @Override
    public final PurchasedToneApi getAbstractGoogleClient() {
        return (PurchasedToneApi) super.getAbstractGoogleClient();
    }

    @Override
    public PurchasedToneApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        // Same covariant cast as the setters, which cannot fail because the superclass returns
        // this; with gzip turned off, the body is sent uncompressed.
        return (PurchasedToneApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public PurchasedToneApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        // Cast back so callers can keep chaining the parameter setters after setting headers.
        return (PurchasedToneApiRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public PurchasedToneApiRequest<T> set(String parameterName, Object value) {
        // An unknown name is stored beside the @Key fields and sent as an extra query parameter; a
        // known name such as "fields" writes the matching field.
        return (PurchasedToneApiRequest<T>) super.set(parameterName, value);
    }
}
