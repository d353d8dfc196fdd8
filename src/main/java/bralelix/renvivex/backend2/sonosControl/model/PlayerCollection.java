package bralelix.renvivex.backend2.sonosControl.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * The players of the user's linked household.
 */
public final class PlayerCollection extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<Player> items;

    /**
     * @return value or {@code null} for none
     */
    public List<Player> getItems() {
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public PlayerCollection setItems(List<Player> items) {
        this.items = items;
        return this;
    }

    @Override
    public PlayerCollection set(String fieldName, Object value) {
        return (PlayerCollection) super.set(fieldName, value);
    }

    @Override
    public PlayerCollection clone() {
        return (PlayerCollection) super.clone();
    }

}
