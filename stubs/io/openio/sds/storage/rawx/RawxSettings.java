// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.storage.rawx;

import io.openio.sds.http.OioHttpSettings;

public class RawxSettings {
  public RawxSettings http(OioHttpSettings http) {
    return this;
  }
}
