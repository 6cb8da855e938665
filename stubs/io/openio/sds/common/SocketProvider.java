// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.common;

import java.net.InetSocketAddress;

/**
 * The address sockets would be opened to.
 */
public class SocketProvider {
  private final InetSocketAddress address;

  SocketProvider(InetSocketAddress address) {
    this.address = address;
  }
}
