/*
 * Checks the server configuration backups in the destination store. It reads every stored
 * configuration and flags any that lack one of the required sections. It also tracks which
 * requested COS ids and domain names appear in at least one configuration, and reports those found
 * in none. Problems go to the exception receiver so the check keeps going. Only a user stop
 * escapes as StoppedByUserError. The lists passed to check are shrunk in place as entries are
 * matched, so they must be modifiable, and the caller sees them reduced afterwards.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.modules.backup.BackupArchive;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ServerConfig;
import com.jalretia.utils.ExceptionReceiver;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.ProvisioningImp;

public class CoherencyCheckServerConfigurations
{

  private final BackupStoreReadOnlyAccessor mDestinationAccessor;
  private final ExceptionReceiver           mExceptionReceiver;
  private final GenericOperationStopper     mOperationStopper;
  /**
   * All eight sections must be present as top-level keys of a configuration container for it to
   * count as valid.
   */
  private final List<String> CONFIG_SECTIONS = Arrays.asList("distributionsList",
    "dynamicGroups", "cos", "globalConfig", "domains", "zimlets", "localConfig", "serverConfig");
  private final DateTimeFormatter mFormatter = BackupArchive.getDefaultFormatter();

  public CoherencyCheckServerConfigurations(
    BackupStoreReadOnlyAccessor destinationAccessor,
    ExceptionReceiver exceptionReceiver,
    GenericOperationStopper operationStopper
  )
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mOperationStopper = operationStopper;
  }

  public void check(List<String> cosList, List<String> domainList) throws StoppedByUserError
  {
    Iterator<ServerConfig> serverConfigurations;
    try
    {
      // If reading fails, a single wrapped exception is recorded and the method returns. No
      // configuration is examined, and no COS or domain is reported as missing.
      serverConfigurations = mDestinationAccessor.readAllServerConfigurations(mExceptionReceiver);
    }
    catch (Throwable e)
    {
      mExceptionReceiver.continueAfterException(
        new CoherencyCheckServerConfigurationsException(e));
      return;
    }
    checkServerConfig(serverConfigurations, cosList, domainList);
  }

  private void checkServerConfig(
    Iterator<ServerConfig> serverConfigurations, List<String> cosList, List<String> domainList
  ) throws StoppedByUserError
  {
    while (serverConfigurations.hasNext())
    {
      // Checked once per configuration, so a stop request takes effect between configurations and
      // throws StoppedByUserError.
      mOperationStopper.checkIfOperationIsStopping();
      ServerConfig config = serverConfigurations.next();
      Container configContainer = config.getContainer();

      // An invalid configuration is reported with its backup time formatted in the system zone.
      // Its cos and domains sections are still searched below if present.
      if (!configContainer.keySet().containsAll(CONFIG_SECTIONS))
      {
        mExceptionReceiver.continueAfterException(
          new CoherencyCheckServerConfigurationsException(
            String.format(
              "Configuration backup %s is not valid.",
              mFormatter.format(
                Instant.ofEpochMilli(config.getTime()).atZone(ZEUtils.SYSTEM_DEFAULT_ZONE_ID)))));
      }
      // Searching stops once every requested COS has been found, since an empty list skips this
      // step for all later configurations.
      if (!cosList.isEmpty() && configContainer.has("cos"))
      {
        cosList = searchCos(configContainer.getListContainer("cos"), cosList);
      }
      if (!domainList.isEmpty() && configContainer.has("domains"))
      {
        domainList = searchDomains(configContainer.getListContainer("domains"), domainList);
      }
    }
    // Whatever remains was matched in no configuration and is listed comma-separated, so ["a",
    // "b"] yields "a, b".
    if (!cosList.isEmpty())
    {
      String notFound = StringUtils.join(cosList.toArray(), ", ");
      mExceptionReceiver.continueAfterException(
        new CoherencyCheckServerConfigurationsException(
          "There are COS not found in any configuration backup: " + notFound));
    }
    if (!domainList.isEmpty())
    {
      String notFound = StringUtils.join(domainList.toArray(), ", ");
      mExceptionReceiver.continueAfterException(
        new CoherencyCheckServerConfigurationsException(
          "There are domains not found in any configuration backup: " + notFound));
    }
  }

  private List<String> searchDomains(Iterable<Container> domains, List<String> domainList)
  {
    for (Container domain : domains)
    {
      if (domainList.isEmpty())
      {
        break;
      }
      if (domain.has(ProvisioningImp.A_zimbraDomainName))
      {
        // List.remove drops only the first equal entry, so a name listed twice needs two matching
        // domains before it disappears from the list.
        domainList.remove(domain.getString(ProvisioningImp.A_zimbraDomainName));
      }
    }
    return domainList;
  }

  private List<String> searchCos(Iterable<Container> coses, List<String> cosList)
  {
    for (Container cos : coses)
    {
      if (cosList.isEmpty())
      {
        break;
      }
      if (cos.has(ProvisioningImp.A_zimbraId))
      {
        // COS entries are matched by their zimbraId attribute, so cosList must hold COS ids, not
        // names.
        cosList.remove(cos.getString(ProvisioningImp.A_zimbraId));
      }
    }
    return cosList;
  }
}
