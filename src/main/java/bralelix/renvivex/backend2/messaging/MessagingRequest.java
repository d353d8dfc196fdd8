/*
 * Base for requests sent through a Messaging client, such as SendMessage, which passes GET, the
 * path messaging, no body and Void. It holds the standard query parameters shared by every call as
 * @Key fields, which the client library turns into URL query parameters. Setters return the same
 * object for chaining. Overrides of library methods only narrow the return type, so SendMessage
 * can narrow it once more.
 */
package bralelix.renvivex.backend2.messaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

public abstract class MessagingRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    public MessagingRequest(
        Messaging client,
        String method,
        String uriTemplate,
        Object content,
        Class<T> responseClass
    ) {
        // Content is null for body-less calls like SendMessage. The response class tells the base
        // what type to parse the reply into.
        super(client, method, uriTemplate, content, responseClass);
    }

    /** Data format for response. */
    @Key
    private java.lang.String alt;

    public java.lang.String getAlt() {
        return alt;
    }

    public MessagingRequest<T> setAlt(java.lang.String alt) {
        this.alt = alt;
        return this;
    }

    /** Selector specifying which fields to include in a partial response. */
    @Key
    private java.lang.String fields;

    public java.lang.String getFields() {
        return fields;
    }

    public MessagingRequest<T> setFields(java.lang.String fields) {
        this.fields = fields;
        return this;
    }

    /** API key. */
    @Key
    private java.lang.String key;

    public java.lang.String getKey() {
        return key;
    }

    public MessagingRequest<T> setKey(java.lang.String key) {
        this.key = key;
        return this;
    }

    /** OAuth 2.0 token for the current user. */
    @Key("oauth_token")
    private java.lang.String oauthToken;

    public java.lang.String getOauthToken() {
        return oauthToken;
    }

    public MessagingRequest<T> setOauthToken(java.lang.String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /** Returns response with indentations and line breaks. */
    @Key
    private java.lang.Boolean prettyPrint;

    public java.lang.Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public MessagingRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /** An opaque string that represents a user for quota purposes. */
    @Key
    private java.lang.String quotaUser;

    public java.lang.String getQuotaUser() {
        return quotaUser;
    }

    public MessagingRequest<T> setQuotaUser(java.lang.String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    /** IP address of the user. */
    @Key
    private java.lang.String userIp;

    public java.lang.String getUserIp() {
        return userIp;
    }

    public MessagingRequest<T> setUserIp(java.lang.String userIp) {
        this.userIp = userIp;
        return this;
    }

    @Override
    public final Messaging getAbstractGoogleClient() {
        // The cast holds because the constructor accepts only a Messaging, and SendMessage passes
        // its enclosing Messaging.this.
        return (Messaging) super.getAbstractGoogleClient();
    }

    @Override
    public MessagingRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (MessagingRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public MessagingRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (MessagingRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public MessagingRequest<T> set(String parameterName, Object value) {
        // Sets the matching @Key field, for example type on SendMessage, or else records an extra
        // parameter. The cast holds since the base returns this object.
        return (MessagingRequest<T>) super.set(parameterName, value);
    }
}
