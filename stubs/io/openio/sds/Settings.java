// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds;

import io.openio.sds.proxy.ProxySettings;

/**
 * Client settings; only the proxy part is used.
 */
public class Settings {
  private final ProxySettings proxy = new ProxySettings();

  public ProxySettings proxy() {
    return proxy;
  }
}
