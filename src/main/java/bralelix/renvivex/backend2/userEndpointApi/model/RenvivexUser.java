package bralelix.renvivex.backend2.userEndpointApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A user's registration record, keyed by emailAddress. lat carries the family-plan role.
 */
public final class RenvivexUser extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String emailAddress;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean enabled;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String homeWifiNetwork;

    /**
     * The value may be {@code null}.
     */
    @Key
    @JsonString
    private Long lat;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String profileImageUrl;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String profileName;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String purchaseToken;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Integer remainingNotifications;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String safeWord;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean unlimitedMember;

    /**
     * @return value or {@code null} for none
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param emailAddress emailAddress or {@code null} for none
     */
    public RenvivexUser setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled enabled or {@code null} for none
     */
    public RenvivexUser setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getHomeWifiNetwork() {
        return homeWifiNetwork;
    }

    /**
     * @param homeWifiNetwork homeWifiNetwork or {@code null} for none
     */
    public RenvivexUser setHomeWifiNetwork(String homeWifiNetwork) {
        this.homeWifiNetwork = homeWifiNetwork;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Long getLat() {
        return lat;
    }

    /**
     * @param lat lat or {@code null} for none
     */
    public RenvivexUser setLat(Long lat) {
        this.lat = lat;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    /**
     * @param profileImageUrl profileImageUrl or {@code null} for none
     */
    public RenvivexUser setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * @param profileName profileName or {@code null} for none
     */
    public RenvivexUser setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * @param purchaseToken purchaseToken or {@code null} for none
     */
    public RenvivexUser setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Integer getRemainingNotifications() {
        return remainingNotifications;
    }

    /**
     * @param remainingNotifications remainingNotifications or {@code null} for none
     */
    public RenvivexUser setRemainingNotifications(Integer remainingNotifications) {
        this.remainingNotifications = remainingNotifications;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getSafeWord() {
        return safeWord;
    }

    /**
     * @param safeWord safeWord or {@code null} for none
     */
    public RenvivexUser setSafeWord(String safeWord) {
        this.safeWord = safeWord;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public Boolean getUnlimitedMember() {
        return unlimitedMember;
    }

    /**
     * @param unlimitedMember unlimitedMember or {@code null} for none
     */
    public RenvivexUser setUnlimitedMember(Boolean unlimitedMember) {
        this.unlimitedMember = unlimitedMember;
        return this;
    }

    @Override
    public RenvivexUser set(String fieldName, Object value) {
        return (RenvivexUser) super.set(fieldName, value);
    }

    @Override
    public RenvivexUser clone() {
        return (RenvivexUser) super.clone();
    }

}
