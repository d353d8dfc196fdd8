package bralelix.renvivex.backend2.growthApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class Growth extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private DateTime date;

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
    private Long numberOfUsers;

    /**
     * @return value or {@code null} for none
     */
    public DateTime getDate() {
        return date;
    }

    /**
     * @param date date or {@code null} for none
     */
    public Growth setDate(DateTime date) {
        this.date = date;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id id or {@code null} for none
     */
    public Growth setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    /**
     * @param numberOfUsers numberOfUsers or {@code null} for none
     */
    public Growth setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
        return this;
    }

    /**
     * This only narrows the return type. Unknown field names go into the generic JSON map.
     */
    @Override
    public Growth set(String fieldName, Object value) {
        return (Growth) super.set(fieldName, value);
    }

    @Override
    public Growth clone() {
        return (Growth) super.clone();
    }

}
