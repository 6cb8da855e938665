/*
 * Stand-in for the host mail server's ZAL layer: Config, the one entry that holds the global
 * settings.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class Config extends Entry
{
  Config(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return "config";
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.config;
  }

  public String getVersionCheckNotificationEmail()
  {
    return getAttr(ProvisioningImp.A_zimbraVersionCheckNotificationEmail, false);
  }

  public Domain getDefaultDomain()
  {
    return new ProvisioningImp().getDomainByName(getAttr(ProvisioningImp.A_zimbraDefaultDomainName, false));
  }
}
