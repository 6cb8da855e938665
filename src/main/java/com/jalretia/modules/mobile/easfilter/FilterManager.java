/*
 * Works out which EAS protocol versions a device may use. buildFilterStore reads three server
 * maximums and wraps each in a limit filter, and getAllowedVersions calls it again on every
 * request, so a changed server setting or saved filter is seen on the next call. Evaluation starts
 * from all known versions and lets each matching filter replace the set in turn.
 */
package com.jalretia.modules.mobile.easfilter;

import com.google.inject.Inject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleAlwaysTrue;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleContains;
import com.jalretia.modules.mobile.easfilter.stores.ConfigFilterStore;
import com.jalretia.modules.mobile.easfilter.stores.FilterStore;
import com.jalretia.modules.mobile.easfilter.stores.MixedStaticFilterStore;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Builds the filter store: the limits set on the server (global, Samsung, Outlook) come first as
 * static filters, then the filters saved by the administrators.
 */
public class FilterManager
{
  private final Provisioning   mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public FilterManager(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  public FilterStore buildFilterStore()
  {
    ServerConfig serverConfig = mConfigProvider.getServerConfig();
    Server localServer = mProvisioning.getLocalServer();
    FilterModeFactory modeFactory = new FilterModeFactory();

    // Each static filter caps the offered versions at one server maximum; the first rule always
    // matches, the others are contains rules on samsung and outlook. With a global maximum of 14.1
    // and a Samsung maximum of 12.1, a device matching the Samsung rule ends with versions up to
    // 12.1.
    Filter[] staticFilters = {
      new Filter(
        modeFactory.fromString(FilterModeFactory.LIMIT),
        Collections.singleton(serverConfig.getMaxGlobalVersion(localServer)),
        new FilterRuleAlwaysTrue()
      ),
      new Filter(
        modeFactory.fromString(FilterModeFactory.LIMIT),
        Collections.singleton(serverConfig.getMaxSamsungVersion(localServer)),
        new FilterRuleContains("samsung")
      ),
      new Filter(
        modeFactory.fromString(FilterModeFactory.LIMIT),
        Collections.singleton(serverConfig.getMaxOutlookVersion(localServer)),
        new FilterRuleContains("outlook")
      )
    };
    return new MixedStaticFilterStore(staticFilters, new ConfigFilterStore());
  }

  /**
   * The protocol versions offered to a device: every known version, changed in order by each
   * matching filter, up to the first matching blocking filter.
   */
  public Set<EasVersion> getAllowedVersions(Account account, String userAgent)
  {
    // Starts from a copy of every known version, so nothing done to the working set touches
    // EasVersion.ALL_VERSIONS.
    Set<EasVersion> versions = new TreeSet<EasVersion>(EasVersion.ALL_VERSIONS);
    try
    {
      for (Filter filter : buildFilterStore().getAllFilters())
      {
        if (filter.match(account, userAgent))
        {
          // Each apply returns a new set built from the current one, so order matters: an add
          // filter after a limit can bring back versions the limit removed.
          versions = filter.apply(versions);
          if (filter.isBlocking())
          {
            break;
          }
        }
      }
    }
    catch (IOException e)
    {
      // When the filters cannot be read, no version is offered at all rather than the unfiltered
      // list.
      ZELog.mobile.warn("Cannot read EAS filters: " + e.getMessage());
      versions = new TreeSet<EasVersion>();
    }
    return versions;
  }
}
