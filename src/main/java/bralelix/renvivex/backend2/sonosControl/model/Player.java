package bralelix.renvivex.backend2.sonosControl.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * A Sonos player of the user's linked household; capabilities include "AUDIO_CLIP" when it can play clips.
 */
public final class Player extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<String> capabilities;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String id;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String name;

    /**
     * @return value or {@code null} for none
     */
    public List<String> getCapabilities() {
        return capabilities;
    }

    /**
     * @param capabilities capabilities or {@code null} for none
     */
    public Player setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getId() {
        return id;
    }

    /**
     * @param id id or {@code null} for none
     */
    public Player setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getName() {
        return name;
    }

    /**
     * @param name name or {@code null} for none
     */
    public Player setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Player set(String fieldName, Object value) {
        return (Player) super.set(fieldName, value);
    }

    @Override
    public Player clone() {
        return (Player) super.clone();
    }

}
