package bralelix.renvivex.backend2.userToneEndpointApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * A page of UserTone items. The server always sends items, an empty array when there are none.
 */
public final class CollectionResponseUserTone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<UserTone> items;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String nextPageToken;

    /**
     * @return value or {@code null} for none
     */
    public List<UserTone> getItems() {
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public CollectionResponseUserTone setItems(List<UserTone> items) {
        this.items = items;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getNextPageToken() {
        return nextPageToken;
    }

    /**
     * @param nextPageToken nextPageToken or {@code null} for none
     */
    public CollectionResponseUserTone setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public CollectionResponseUserTone set(String fieldName, Object value) {
        return (CollectionResponseUserTone) super.set(fieldName, value);
    }

    @Override
    public CollectionResponseUserTone clone() {
        return (CollectionResponseUserTone) super.clone();
    }

}
