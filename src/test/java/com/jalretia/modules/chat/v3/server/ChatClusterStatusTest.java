/*
 * Checks ChatClusterStatus's range bookkeeping across a stop and start. It is built with a local
 * API range of 1 to 18 and then learns that a remote host supports 5 to 10. Before the restart
 * bestRange must give 5 to 10; after it, bestRange must go back to the local 1 to 18.
 */
package com.jalretia.modules.chat.v3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Pair;
import org.openzal.zal.ProvisioningImp;

class ChatClusterStatusTest
{
  @Test
  void restartRecomputesTheBestRangeFromTheLocalServerAlone() throws Exception
  {
    final ChatClusterStatus status = new ChatClusterStatus(new ProvisioningImp(), 1, 18);
    status.start();

    // The update payload nests each host's range under versions, keyed by host name, with
    // min_api_version and max_api_version stored as longs.
    final Container remoteRange = new ContainerImpl();
    remoteRange.putLong("min_api_version", 5);
    remoteRange.putLong("max_api_version", 10);
    final Container versions = new ContainerImpl();
    versions.putContainer("remote.example.com", remoteRange);
    final Container initialInfo = new ContainerImpl();
    initialInfo.putContainer("versions", versions);
    status.update("remote.example.com", initialInfo);
    assertEquals(new Pair<>(5, 10), status.bestRange());

    // stop forgets every host, so after the restart only the local range is left
    status.stop();
    status.start();
    assertEquals(new Pair<>(1, 18), status.bestRange());
  }
}
