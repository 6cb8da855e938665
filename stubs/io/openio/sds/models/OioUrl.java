// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.models;

/**
 * Names an account, a container in it, and optionally an object in the container.
 */
public class OioUrl {
  private final String account;
  private final String container;
  private final String object;

  private OioUrl(String account, String container, String object) {
    this.account = account;
    this.container = container;
    this.object = object;
  }

  public static OioUrl url(String account, String container) {
    return new OioUrl(account, container, null);
  }

  public static OioUrl url(String account, String container, String object) {
    return new OioUrl(account, container, object);
  }

  public String account() {
    return account;
  }

  public String container() {
    return container;
  }

  public String object() {
    return object;
  }
}
