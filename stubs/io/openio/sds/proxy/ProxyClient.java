// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.proxy;

import io.openio.sds.http.OioHttp;

/**
 * Low-level proxy client; built by the project but not called, so it only keeps its settings.
 */
public class ProxyClient {
  private final OioHttp http;
  private final ProxySettings settings;

  public ProxyClient(OioHttp http, ProxySettings settings) {
    this.http = http;
    this.settings = settings;
  }
}
