// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.storage.rawx;

import io.openio.sds.http.OioHttp;

/**
 * Low-level chunk server client; built by the project but not called, so it keeps nothing.
 */
public class RawxClient {
  private RawxClient(OioHttp http, RawxSettings settings) {
  }

  public static RawxClient client(OioHttp http, RawxSettings settings) {
    return new RawxClient(http, settings);
  }
}
