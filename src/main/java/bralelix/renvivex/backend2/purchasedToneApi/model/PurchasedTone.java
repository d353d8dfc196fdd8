package bralelix.renvivex.backend2.purchasedToneApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Records that the user (an email address) owns the tone toneId.
 */
public final class PurchasedTone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    @JsonString
    private Long id;

    /**
     * The value may be {@code null}.
     */
    @Key
    @JsonString
    private Long toneId;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String user;

    /**
     * @return value or {@code null} for none
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id id or {@code null} for none
     */
    public PurchasedTone setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Long getToneId() {
        return toneId;
    }

    /**
     * @param toneId toneId or {@code null} for none
     */
    public PurchasedTone setToneId(Long toneId) {
        this.toneId = toneId;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user user or {@code null} for none
     */
    public PurchasedTone setUser(String user) {
        this.user = user;
        return this;
    }

    @Override
    public PurchasedTone set(String fieldName, Object value) {
        return (PurchasedTone) super.set(fieldName, value);
    }

    @Override
    public PurchasedTone clone() {
        return (PurchasedTone) super.clone();
    }

}
