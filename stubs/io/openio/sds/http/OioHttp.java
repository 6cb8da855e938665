// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.http;

import io.openio.sds.common.SocketProvider;

/**
 * Low-level HTTP transport; built by the project but not called, so it keeps nothing.
 */
public class OioHttp {
  private OioHttp(OioHttpSettings settings, SocketProvider socketProvider) {
  }

  public static OioHttp http(OioHttpSettings settings, SocketProvider socketProvider) {
    return new OioHttp(settings, socketProvider);
  }
}
