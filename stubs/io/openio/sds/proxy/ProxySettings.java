// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.proxy;

import io.openio.sds.http.OioHttpSettings;

/**
 * Where the proxy is: its url ("http://host:port") and the namespace (an ecd address or HTTP
 * settings given to it are not kept, as nothing reads them).
 */
public class ProxySettings {
  private String url;
  private String ns;

  public ProxySettings url(String url) {
    this.url = url;
    return this;
  }

  public String url() {
    return url;
  }

  public ProxySettings ns(String ns) {
    this.ns = ns;
    return this;
  }

  public String ns() {
    return ns;
  }

  public ProxySettings ecd(String ecd) {
    return this;
  }

  public ProxySettings http(OioHttpSettings http) {
    return this;
  }
}
