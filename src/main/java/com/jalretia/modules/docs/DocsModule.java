/*
 * Wires the docs module into the module framework. The constructor fills one handler map from the
 * populator, start logs a missing licence and then runs the starter, and stop turns off the module
 * switch. Licence changes and boot completion need no action, and isEnabledOnMigMode is false.
 */
package com.jalretia.modules.docs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.docs.papi.DocsPapiHandlerPopulator;
import com.jalretia.modules.docs.services.DocsModuleStarter;
import com.jalretia.modules.docs.services.DocsServiceSwitches;

import javax.annotation.Nonnull;

/**
 * The docs module: documents of the mailbox and of drive are opened and edited on a document
 * server. It owns one handler map, which both handler-provider getters return.
 */
@Singleton
public class DocsModule implements Module
{
  /**
   * The same name is used for the licence check in startServerMode.
   */
  public static final String MODULE_NAME = ModuleName.DOCS.getModuleName();

  private final DocsServiceSwitches mDocsServiceSwitches;
  private final DocsModuleStarter   mModuleStarter;
  private final LicenseManager      mLicenseManager;
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Inject
  public DocsModule(
    DocsServiceSwitches docsServiceSwitches,
    DocsPapiHandlerPopulator docsPapiHandlerPopulator,
    DocsModuleStarter moduleStarter,
    LicenseManager licenseManager
  )
  {
    mDocsServiceSwitches = docsServiceSwitches;
    mModuleStarter = moduleStarter;
    mLicenseManager = licenseManager;
    // Filled during construction, so the map is complete before either getter hands it out.
    docsPapiHandlerPopulator.populate(mPapiHandlerProviderMap);
  }

  /**
   * An unlicensed module is only logged: its HTTP and SOAP handlers refuse every request
   * themselves while the licence is missing.
   */
  @Override
  public void startServerMode() throws ZxError
  {
    if (!mLicenseManager.getLicense().isModuleLicensed(ModuleName.DOCS.getModuleName()))
    {
      ZELog.docs.err("Docs unlicensed, documents can not be opened");
    }
    // Runs whether or not the module is licensed.
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError
  {
    // Only the module switch is turned off; the starter is not called back here.
    mDocsServiceSwitches.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public PapiHandlerProvider getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mDocsServiceSwitches;
  }

  /**
   * Nothing to do on a licence change: the licence is checked only in startServerMode.
   */
  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    return false;
  }

  @Override
  public void onBootComplete()
  {
  }
}
