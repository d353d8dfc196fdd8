package bralelix.renvivex.backend2.userToneEndpointApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * A tone a user uploaded: its name and the storage URL of its audio.
 */
public final class UserTone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String emailAccount;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String toneName;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String url;

    /**
     * @return value or {@code null} for none
     */
    public String getEmailAccount() {
        return emailAccount;
    }

    /**
     * @param emailAccount emailAccount or {@code null} for none
     */
    public UserTone setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getToneName() {
        return toneName;
    }

    /**
     * @param toneName toneName or {@code null} for none
     */
    public UserTone setToneName(String toneName) {
        this.toneName = toneName;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url url or {@code null} for none
     */
    public UserTone setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public UserTone set(String fieldName, Object value) {
        return (UserTone) super.set(fieldName, value);
    }

    @Override
    public UserTone clone() {
        return (UserTone) super.clone();
    }

}
