package bralelix.renvivex.backend2.v2.notificationApi.model;

/**
 * Model definition for CollectionResponseNotification.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted between Java cloud endpoint clients and Java cloud endpoint servers.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CollectionResponseNotification extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<Notification> items;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String nextPageToken;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<Notification> getItems() {
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public CollectionResponseNotification setItems(java.util.List<Notification> items) {
    this.items = items;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getNextPageToken() {
    return nextPageToken;
  }

  /**
   * @param nextPageToken nextPageToken or {@code null} for none
   */
  public CollectionResponseNotification setNextPageToken(java.lang.String nextPageToken) {
    this.nextPageToken = nextPageToken;
    return this;
  }

  @Override
  public CollectionResponseNotification set(String fieldName, Object value) {
    return (CollectionResponseNotification) super.set(fieldName, value);
  }

  @Override
  public CollectionResponseNotification clone() {
    return (CollectionResponseNotification) super.clone();
  }

}
