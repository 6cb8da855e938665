// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.common;

import io.openio.sds.http.OioHttpSettings;
import io.openio.sds.pool.PoolingSettings;

import java.net.InetSocketAddress;

public class SocketProviders {
  private SocketProviders() {
  }

  public static SocketProvider pooledSocketProvider(PoolingSettings pooling, OioHttpSettings http,
      InetSocketAddress address) {
    return new SocketProvider(address);
  }
}
