package bralelix.renvivex.backend2.toneApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * A page of Tone items. The server always sends items, an empty array when there are none.
 */
public final class CollectionResponseTone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<Tone> items;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String nextPageToken;

    /**
     * @return value or {@code null} for none
     */
    public List<Tone> getItems() {
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public CollectionResponseTone setItems(List<Tone> items) {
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
    public CollectionResponseTone setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public CollectionResponseTone set(String fieldName, Object value) {
        return (CollectionResponseTone) super.set(fieldName, value);
    }

    @Override
    public CollectionResponseTone clone() {
        return (CollectionResponseTone) super.clone();
    }

}
