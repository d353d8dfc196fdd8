/*
 * Holds the standard query parameters shared by every NotificationApi request and gives each one a
 * getter and a chaining setter. Each @Key field is part of the request's data, and the Google API
 * client adds it to the request URL as a query parameter when it builds the call. The setters and
 * the overridden library setters return this class rather than the library base, so a chain of
 * calls keeps these parameter setters in reach. Subclasses pass the HTTP method, URI template,
 * body and response class through the constructor, which must be given a NotificationApi.
 */
package bralelix.renvivex.backend2.v2.notificationApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base of every NotificationApi request: the standard query parameters of the service.
 */
public abstract class NotificationApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * The client must be a NotificationApi, which is what lets getAbstractGoogleClient narrow its
     * return type; content is the request body and responseClass is the type the JSON response is
     * parsed into.
     */
    public NotificationApiRequest(NotificationApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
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
     * Asks the service to indent its JSON response; a null value leaves the choice to the service.
     */
    @Key
    private Boolean prettyPrint;

    /**
     * Query parameter named quotaUser, sent as given.
     */
    @Key
    private String quotaUser;

    /**
     * Query parameter named userIp, sent as given.
     */
    @Key
    private String userIp;

    public String getAlt() {
        return alt;
    }

    /**
     * Each setter stores the value and returns this request, so calls can be chained, as in
     * setKey(k).setFields(f).
     */
    public NotificationApiRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public NotificationApiRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getKey() {
        return key;
    }

    public NotificationApiRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public NotificationApiRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public NotificationApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public String getQuotaUser() {
        return quotaUser;
    }

    public NotificationApiRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public NotificationApiRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * This cast cannot fail, because the only constructor takes a NotificationApi.
     */
    @Override
    public final NotificationApi getAbstractGoogleClient() {
        return (NotificationApi) super.getAbstractGoogleClient();
    }

    @Override
    public NotificationApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        // Covariant override that only narrows the return type, so the chain stays on this class.
        return (NotificationApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public NotificationApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        // Same narrowing as setDisableGZipContent; the headers themselves are handled by the
        // library.
        return (NotificationApiRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public NotificationApiRequest<T> set(String parameterName, Object value) {
        // Sets any parameter by name through the library and returns this class, so a parameter
        // without its own field can still be added in a chain.
        return (NotificationApiRequest<T>) super.set(parameterName, value);
    }
}
