// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.http;

import io.openio.sds.common.SocketProvider;

/**
 * Low-level HTTP transport; built by the project but not called, so it only keeps its settings.
 */
public class OioHttp {
  private final OioHttpSettings settings;
  private final SocketProvider socketProvider;

  private OioHttp(OioHttpSettings settings, SocketProvider socketProvider) {
    this.settings = settings;
    this.socketProvider = socketProvider;
  }

  public static OioHttp http(OioHttpSettings settings, SocketProvider socketProvider) {
    return new OioHttp(settings, socketProvider);
  }
}
