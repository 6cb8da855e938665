/*
 * Stand-in for the host mail server's ZAL layer: Server, a mail server of the in-memory directory.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import org.openzal.zal.soap.SoapTransport;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Server extends Entry
{
  Server(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_cn, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.server;
  }

  public String getServerHostname()
  {
    return getAttr(ProvisioningImp.A_zimbraServiceHostname, false);
  }

  public Collection<String> getHsmPolicy()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraHsmPolicy);
  }

  public boolean isMailModeHttps()
  {
    return "https".equalsIgnoreCase(getAttr(ProvisioningImp.A_zimbraMailMode, false));
  }

  /*
   * The URL of the path on the server's mail web service (zimbraMailMode https or http, on
   * zimbraMailSSLPort or zimbraMailPort; the scheme's own port where unset).
   */
  public String getServiceURL(String path)
  {
    boolean https = isMailModeHttps();
    int port = getIntAttr(https ? ProvisioningImp.A_zimbraMailSSLPort : ProvisioningImp.A_zimbraMailPort, https ? 443 : 80);
    return (https ? "https" : "http") + "://" + getServerHostname() + ":" + port + (path == null ? "" : path);
  }

  public boolean isLdapGentimeFractionalSecondsEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraLdapGentimeFractionalSecondsEnabled, false);
  }

  /*
   * The stand-in host has no legacy backup of its own, so it is never active.
   */
  public boolean isNetworkLegacyBackupActive(SoapTransport transport)
  {
    return false;
  }

  public Set<String> getServiceEnabled()
  {
    return getMultiAttrSet(ProvisioningImp.A_zimbraServiceEnabled);
  }
}
