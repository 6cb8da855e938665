/*
 * Builds a ZimletDeployer from a zimlet name, an extractor and a downloader, adding the injected
 * Provisioning; each call returns a new deployer, so its synchronized deploy only serializes calls
 * on that one instance.
 */
package com.jalretia.modules.core.zimlet;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class ZimletDeployerFactory
{
  private final Provisioning mProvisioning;

  @Inject
  public ZimletDeployerFactory(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public ZimletDeployer create(String zimletName, ZimletExtractor zimletExtractor, ZimletDownloader zimletDownloader)
  {
    return new ZimletDeployer(mProvisioning, zimletName, zimletExtractor, zimletDownloader);
  }
}
