/*
 * Holds the query parameters shared by every tone catalogue request as @Key fields. When a request
 * is built, each non-null field is added to the URL under its key name, and null fields are left
 * out. ToneApi's request classes pass their HTTP method, path template and response class through
 * the constructor, and they override the setters only to return their own type.
 */
package bralelix.renvivex.backend2.toneApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base of every ToneApi request: the standard query parameters of the service.
 */
public abstract class ToneApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * A non-null content is serialized as the JSON body; responseClass is the type the JSON reply
     * is parsed into, e.g. Tone for a single get.
     */
    public ToneApiRequest(ToneApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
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
     * Sent as prettyPrint=true or false only when set; null leaves it out of the URL.
     */
    @Key
    private Boolean prettyPrint;

    /**
     * Sent as the query parameter quotaUser when non-null.
     */
    @Key
    private String quotaUser;

    /**
     * Sent as the query parameter userIp when non-null.
     */
    @Key
    private String userIp;

    public String getAlt() {
        return alt;
    }

    public ToneApiRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public ToneApiRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getKey() {
        return key;
    }

    public ToneApiRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public ToneApiRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public ToneApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public String getQuotaUser() {
        return quotaUser;
    }

    public ToneApiRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public ToneApiRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * This cast cannot fail, because the only constructor takes a ToneApi.
     */
    @Override
    public final ToneApi getAbstractGoogleClient() {
        return (ToneApi) super.getAbstractGoogleClient();
    }

    /**
     * Narrows the return type only; the flag itself is kept by the library request.
     */
    @Override
    public ToneApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (ToneApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public ToneApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (ToneApiRequest<T>) super.setRequestHeaders(headers);
    }

    /**
     * Names that match no field become extra query parameters, not errors.
     */
    @Override
    public ToneApiRequest<T> set(String parameterName, Object value) {
        return (ToneApiRequest<T>) super.set(parameterName, value);
    }
}
