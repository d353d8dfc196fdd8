package bralelix.renvivex.backend2.toneApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A tone of the catalogue. Its audio is served by blobKey; fileName is the name it is saved under.
 */
public final class Tone extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String blobKey;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String fileName;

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
    private String name;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Double price;

    /**
     * @return value or {@code null} for none
     */
    public String getBlobKey() {
        return blobKey;
    }

    /**
     * @param blobKey blobKey or {@code null} for none
     */
    public Tone setBlobKey(String blobKey) {
        this.blobKey = blobKey;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName fileName or {@code null} for none
     */
    public Tone setFileName(String fileName) {
        this.fileName = fileName;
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
    public Tone setId(Long id) {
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
    public Tone setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Double getPrice() {
        return price;
    }

    /**
     * @param price price or {@code null} for none
     */
    public Tone setPrice(Double price) {
        this.price = price;
        return this;
    }

    @Override
    public Tone set(String fieldName, Object value) {
        return (Tone) super.set(fieldName, value);
    }

    @Override
    public Tone clone() {
        return (Tone) super.clone();
    }

}
