// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.storage.rawx;

import io.openio.sds.http.OioHttp;

/**
 * Low-level chunk server client; built by the project but not called, so it only keeps its
 * settings.
 */
public class RawxClient {
  private final OioHttp http;
  private final RawxSettings settings;

  private RawxClient(OioHttp http, RawxSettings settings) {
    this.http = http;
    this.settings = settings;
  }

  public static RawxClient client(OioHttp http, RawxSettings settings) {
    return new RawxClient(http, settings);
  }
}
