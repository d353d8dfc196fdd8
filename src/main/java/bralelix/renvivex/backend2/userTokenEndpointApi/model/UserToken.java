package bralelix.renvivex.backend2.userTokenEndpointApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * A token the backend keeps for one user.
 */
public final class UserToken extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String token;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String userId;

    /**
     * @return value or {@code null} for none
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token token or {@code null} for none
     */
    public UserToken setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId userId or {@code null} for none
     */
    public UserToken setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public UserToken set(String fieldName, Object value) {
        return (UserToken) super.set(fieldName, value);
    }

    @Override
    public UserToken clone() {
        return (UserToken) super.clone();
    }

}
