package bralelix.renvivex.backend2.v2.notificationApi.model;

/**
 * Model definition for Notification.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted between Java cloud endpoint clients and Java cloud endpoint servers.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Notification extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean dndEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String dndEndtTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String dndStartTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long filter;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean idleOnly;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long localId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String pkgName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean status;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean toneEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long toneId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String user;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean voiceEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String voiceMsg;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long volume;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDndEnabled() {
    return dndEnabled;
  }

  /**
   * @param dndEnabled dndEnabled or {@code null} for none
   */
  public Notification setDndEnabled(java.lang.Boolean dndEnabled) {
    this.dndEnabled = dndEnabled;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDndEndtTime() {
    return dndEndtTime;
  }

  /**
   * @param dndEndtTime dndEndtTime or {@code null} for none
   */
  public Notification setDndEndtTime(java.lang.String dndEndtTime) {
    this.dndEndtTime = dndEndtTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDndStartTime() {
    return dndStartTime;
  }

  /**
   * @param dndStartTime dndStartTime or {@code null} for none
   */
  public Notification setDndStartTime(java.lang.String dndStartTime) {
    this.dndStartTime = dndStartTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getFilter() {
    return filter;
  }

  /**
   * @param filter filter or {@code null} for none
   */
  public Notification setFilter(java.lang.Long filter) {
    this.filter = filter;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public Notification setId(java.lang.Long id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIdleOnly() {
    return idleOnly;
  }

  /**
   * @param idleOnly idleOnly or {@code null} for none
   */
  public Notification setIdleOnly(java.lang.Boolean idleOnly) {
    this.idleOnly = idleOnly;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getLocalId() {
    return localId;
  }

  /**
   * @param localId localId or {@code null} for none
   */
  public Notification setLocalId(java.lang.Long localId) {
    this.localId = localId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getPkgName() {
    return pkgName;
  }

  /**
   * @param pkgName pkgName or {@code null} for none
   */
  public Notification setPkgName(java.lang.String pkgName) {
    this.pkgName = pkgName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getStatus() {
    return status;
  }

  /**
   * @param status status or {@code null} for none
   */
  public Notification setStatus(java.lang.Boolean status) {
    this.status = status;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getToneEnabled() {
    return toneEnabled;
  }

  /**
   * @param toneEnabled toneEnabled or {@code null} for none
   */
  public Notification setToneEnabled(java.lang.Boolean toneEnabled) {
    this.toneEnabled = toneEnabled;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getToneId() {
    return toneId;
  }

  /**
   * @param toneId toneId or {@code null} for none
   */
  public Notification setToneId(java.lang.Long toneId) {
    this.toneId = toneId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getUser() {
    return user;
  }

  /**
   * @param user user or {@code null} for none
   */
  public Notification setUser(java.lang.String user) {
    this.user = user;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getVoiceEnabled() {
    return voiceEnabled;
  }

  /**
   * @param voiceEnabled voiceEnabled or {@code null} for none
   */
  public Notification setVoiceEnabled(java.lang.Boolean voiceEnabled) {
    this.voiceEnabled = voiceEnabled;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getVoiceMsg() {
    return voiceMsg;
  }

  /**
   * @param voiceMsg voiceMsg or {@code null} for none
   */
  public Notification setVoiceMsg(java.lang.String voiceMsg) {
    this.voiceMsg = voiceMsg;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getVolume() {
    return volume;
  }

  /**
   * @param volume volume or {@code null} for none
   */
  public Notification setVolume(java.lang.Long volume) {
    this.volume = volume;
    return this;
  }

  @Override
  public Notification set(String fieldName, Object value) {
    return (Notification) super.set(fieldName, value);
  }

  @Override
  public Notification clone() {
    return (Notification) super.clone();
  }

}
