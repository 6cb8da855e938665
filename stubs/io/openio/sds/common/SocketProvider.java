// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.common;

import java.net.InetSocketAddress;

/**
 * Where sockets would be opened; nothing opens one, so the address is not kept.
 */
public class SocketProvider {
  SocketProvider(InetSocketAddress address) {
  }
}
