package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

/**
 * Puts back, from the newest server configuration of a backup, the classes of service and the
 * domains (only the given ones, when some are given) that this server lacks, with their ids and
 * attributes. The accounts come later, one by one.
 */
public class RawRestoreProvisioningRestorer
{
  /**
   * Attributes the directory sets itself when an object is created.
   */
  private static final List<String> sGENERATED_ATTRIBUTES = java.util.Arrays.asList(
    "objectClass", ProvisioningImp.A_zimbraCreateTimestamp
  );

  private final BackupStoreAccessor         mBackupStoreAccessor;
  private final RawRestoreExceptionReceiver mExceptionReceiver;
  private final Set<String>                 mDomains;
  private final Provisioning                mProvisioning;

  @Inject
  public RawRestoreProvisioningRestorer(
    @Assisted BackupStoreAccessor backupStoreAccessor,
    @Assisted RawRestoreExceptionReceiver exceptionReceiver,
    @Assisted Set<String> domains,
    Provisioning provisioning
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mDomains = domains;
    mProvisioning = provisioning;
  }

  /**
   * Gives the names of the domains of the backup that were restored or already there.
   */
  public Set<String> restoreProvisioningButAccounts() throws OperationBlockingError
  {
    ServerConfig serverConfig = readServerConfigurations(mBackupStoreAccessor);
    Container configuration = serverConfig.getContainer();

    for (Container cos : configuration.optListContainer("cos", Collections.emptyList()))
    {
      String name = cos.optString("cn", "");
      try
      {
        if (!name.isEmpty() && mProvisioning.getCosByName(name) == null)
        {
          ZELog.backup.info("Restoring COS " + name);
          Map<String, Object> attrs = toAttrs(cos);
          attrs.remove("cn");
          mProvisioning.createCos(name, attrs);
        }
      }
      catch (Exception e)
      {
        mExceptionReceiver.continueAfterException(e);
      }
    }

    Set<String> domains = new LinkedHashSet<>();
    for (Container domain : configuration.optListContainer("domains", Collections.emptyList()))
    {
      String name = domain.optString(ProvisioningImp.A_zimbraDomainName, "");
      if (name.isEmpty() || (!mDomains.isEmpty() && !mDomains.contains(name)))
      {
        continue;
      }
      try
      {
        if (mProvisioning.getDomainByName(name) == null)
        {
          ZELog.backup.info("Restoring domain " + name);
          Map<String, Object> attrs = toAttrs(domain);
          attrs.remove(ProvisioningImp.A_zimbraDomainName);
          mProvisioning.createDomain(name, attrs);
        }
        domains.add(name);
      }
      catch (Exception e)
      {
        mExceptionReceiver.continueAfterException(e);
      }
    }
    return domains;
  }

  /**
   * The most recent server configuration kept in the backup.
   */
  static ServerConfig readServerConfigurations(BackupStoreAccessor backupStoreAccessor) throws OperationBlockingError
  {
    try
    {
      return backupStoreAccessor.readServerConfigurations(Long.MAX_VALUE);
    }
    catch (ExecutionException | InterruptedException e)
    {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * The attributes of a backed-up directory object, multi-valued ones as arrays, without those the
   * directory generates.
   */
  static Map<String, Object> toAttrs(Container container)
  {
    Map<String, Object> attrs = new HashMap<>();
    for (String key : container.keySet())
    {
      if (sGENERATED_ATTRIBUTES.contains(key))
      {
        continue;
      }
      Object value = container.get(key);
      if (value instanceof Iterable)
      {
        List<String> values = new ArrayList<>();
        for (Object element : (Iterable<?>) value)
        {
          values.add(String.valueOf(element));
        }
        attrs.put(key, values.toArray(new String[0]));
      }
      else if (value != null && !(value instanceof Container))
      {
        attrs.put(key, String.valueOf(value));
      }
    }
    return attrs;
  }
}
