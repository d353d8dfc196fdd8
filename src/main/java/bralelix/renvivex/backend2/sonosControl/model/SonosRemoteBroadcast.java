package bralelix.renvivex.backend2.sonosControl.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * A text to be spoken on the given players through the Sonos cloud.
 */
public final class SonosRemoteBroadcast extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String broadcastText;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String gender;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String languageCode;

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<String> playerIds;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Double speechRate;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Integer volume;

    /**
     * @return value or {@code null} for none
     */
    public String getBroadcastText() {
        return broadcastText;
    }

    /**
     * @param broadcastText broadcastText or {@code null} for none
     */
    public SonosRemoteBroadcast setBroadcastText(String broadcastText) {
        this.broadcastText = broadcastText;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender gender or {@code null} for none
     */
    public SonosRemoteBroadcast setGender(String gender) {
        this.gender = gender;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @param languageCode languageCode or {@code null} for none
     */
    public SonosRemoteBroadcast setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public List<String> getPlayerIds() {
        return playerIds;
    }

    /**
     * @param playerIds playerIds or {@code null} for none
     */
    public SonosRemoteBroadcast setPlayerIds(List<String> playerIds) {
        this.playerIds = playerIds;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Double getSpeechRate() {
        return speechRate;
    }

    /**
     * @param speechRate speechRate or {@code null} for none
     */
    public SonosRemoteBroadcast setSpeechRate(Double speechRate) {
        this.speechRate = speechRate;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Integer getVolume() {
        return volume;
    }

    /**
     * @param volume volume or {@code null} for none
     */
    public SonosRemoteBroadcast setVolume(Integer volume) {
        this.volume = volume;
        return this;
    }

    @Override
    public SonosRemoteBroadcast set(String fieldName, Object value) {
        return (SonosRemoteBroadcast) super.set(fieldName, value);
    }

    @Override
    public SonosRemoteBroadcast clone() {
        return (SonosRemoteBroadcast) super.clone();
    }

}
