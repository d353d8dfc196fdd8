package bralelix.renvivex.backend2.growthApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * One JSON page of Growth items. Either field may be missing from the response, in which case it
 * stays null.
 */
public final class CollectionResponseGrowth extends GenericJson {

    static {
        // References Growth so the item class stays in use
        Data.nullOf(Growth.class);
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<Growth> items;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String nextPageToken;

    /**
     * @return value or {@code null} for none
     */
    public List<Growth> getItems() {
        // This returns the stored list itself, so changes made through it change this object.
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public CollectionResponseGrowth setItems(List<Growth> items) {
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
    public CollectionResponseGrowth setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public CollectionResponseGrowth set(String fieldName, Object value) {
        return (CollectionResponseGrowth) super.set(fieldName, value);
    }

    /**
     * This narrows the return type of the parent clone, so callers get a CollectionResponseGrowth
     * without a cast.
     */
    @Override
    public CollectionResponseGrowth clone() {
        return (CollectionResponseGrowth) super.clone();
    }

}
