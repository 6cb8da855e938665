/*
 * Builds the update module's service switches. Each of three services is wrapped first in a named
 * SimpleServiceSwitch and then in an UnnecessaryServiceSwitch. All three are grouped under one
 * "module" aggregator. getSwitches exposes only the aggregator and the download switch, so
 * "checkupdate" and "first-checkupdate" are reachable only through the aggregator.
 */
package com.jalretia.modules.update.services;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.UpdateCheckCronOperation;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.core.services.FirstCheckUpdateNotifier;

import java.util.Arrays;
import java.util.List;

public class UpdateModuleSwitchesImpl implements UpdateModuleSwitches
{
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mDownloadUpdateService;
  private final ServiceSwitch mUpdateCheckCronOperation;

  @Inject
  public UpdateModuleSwitchesImpl(
    FirstCheckUpdateNotifier checkUpdateNotifier,
    DownloadUpdateCronService downloadUpdateCronService,
    UpdateCheckCronOperation updateCheckCronOperation
  )
  {
    mDownloadUpdateService = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("download-updates", downloadUpdateCronService));
    ServiceSwitch checkupdateService = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("first-checkupdate", checkUpdateNotifier));
    mUpdateCheckCronOperation = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("checkupdate", updateCheckCronOperation));

    // Arguments go in the order checkupdate, first-checkupdate, download-updates; the download
    // switch is the same object also listed separately in getSwitches.
    mModuleSwitch = new ServiceSwitchAggregator("module", mUpdateCheckCronOperation, checkupdateService, mDownloadUpdateService);
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove switches through it.
    return Arrays.asList(mModuleSwitch, mDownloadUpdateService);
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.UPDATE;
  }
}
