// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds;

public class ClientBuilder {
  private ClientBuilder() {
  }

  public static Client newClient(Settings settings) {
    return new Client(settings);
  }
}
