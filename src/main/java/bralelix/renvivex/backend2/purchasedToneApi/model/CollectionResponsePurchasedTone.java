package bralelix.renvivex.backend2.purchasedToneApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * A page of PurchasedTone items. The server always sends items, an empty array when there are none.
 */
public final class CollectionResponsePurchasedTone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<PurchasedTone> items;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String nextPageToken;

    /**
     * @return value or {@code null} for none
     */
    public List<PurchasedTone> getItems() {
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public CollectionResponsePurchasedTone setItems(List<PurchasedTone> items) {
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
    public CollectionResponsePurchasedTone setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public CollectionResponsePurchasedTone set(String fieldName, Object value) {
        return (CollectionResponsePurchasedTone) super.set(fieldName, value);
    }

    @Override
    public CollectionResponsePurchasedTone clone() {
        return (CollectionResponsePurchasedTone) super.clone();
    }

}
