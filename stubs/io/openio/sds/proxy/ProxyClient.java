// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.proxy;

import io.openio.sds.http.OioHttp;

/**
 * Low-level proxy client; built by the project but not called, so it keeps nothing.
 */
public class ProxyClient {
  public ProxyClient(OioHttp http, ProxySettings settings) {
  }
}
