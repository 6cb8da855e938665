/*
 * Reads, writes and removes the single sproxyd entry among the global store configurations, and
 * finds the volumes and backups that point at it. get scans the list and yields the first sproxyd
 * entry, or null when there is none. upsertCredentials and removeCredentials build on that result,
 * and the two usage methods match store descriptors against the entry's id. Updates keep the id,
 * so stores that reference it still match after the credentials change.
 */
package com.jalretia.modules.sproxyd;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.papi.StoreConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

/**
 * The sproxyd credentials, kept as the one sproxyd entry of the global storeConfigurations. get
 * yields null when none is stored. Volumes and backups name the credentials by their id, which
 * stays the same when the credentials are updated.
 */
@Singleton
public class ConfigCredentialsAccessor
{
  private final ConfigProvider mConfigProvider;
  private final AttributeList  mAttributeList;
  private final Provisioning   mProvisioning;

  @Inject
  public ConfigCredentialsAccessor(
    ConfigProvider configProvider,
    AttributeList attributeList,
    Provisioning provisioning
  )
  {
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
    mProvisioning = provisioning;
  }

  public Try<SproxydStoreConfiguration> get()
  {
    return Try.of(() -> {
      // The scan stops at the first sproxyd entry; any later one is ignored.
      for (StoreConfiguration storeConfiguration : mConfigProvider.getGlobalConfig().getStoreConfigurations())
      {
        if (storeConfiguration instanceof SproxydStoreConfiguration)
        {
          return (SproxydStoreConfiguration) storeConfiguration;
        }
      }
      // No sproxyd entry stored: the result holds null, not a failure.
      return null;
    });
  }

  /**
   * Stores new credentials, or replaces the stored ones keeping their id.
   */
  public Try<SproxydStoreConfiguration> upsertCredentials(
    final String host,
    final String alias,
    final Long port,
    final Optional<String> label
  )
  {
    return get().map(existing -> {
      GlobalConfig globalConfig = mConfigProvider.getGlobalConfig();
      if (Objects.isNull(existing))
      {
        // A fresh random UUID becomes the id that volume and backup descriptors later hold under
        // STORE_CONFIGURATION_ID.
        SproxydStoreConfiguration created =
          SproxydStoreConfiguration.build(UUID.randomUUID().toString(), host, alias, port, label);
        globalConfig.addElement(mAttributeList.storeConfigurations, created);
        return created;
      }
      SproxydStoreConfiguration updated =
        SproxydStoreConfiguration.build(existing.getId(), host, alias, port, label);
      // editElement is given the old entry to replace. An absent label leaves the new entry
      // without one, even if the old entry had a label.
      globalConfig.editElement(mAttributeList.storeConfigurations, existing, updated);
      return updated;
    });
  }

  public Try<Boolean> removeCredentials()
  {
    return get().map(existing -> {
      if (Objects.isNull(existing))
      {
        // Nothing stored yields false. Usage by volumes or backups is not looked at here;
        // credentialsVolumeUsage and credentialsBackupUsage report it.
        return false;
      }
      mConfigProvider.getGlobalConfig().removeElement(mAttributeList.storeConfigurations, existing);
      return true;
    });
  }

  /**
   * The volumes, by server and volume name, whose store uses the credentials.
   */
  public List<Pair<Server, String>> credentialsVolumeUsage()
  {
    List<Pair<Server, String>> usage = new ArrayList<>();
    SproxydStoreConfiguration credentials = get().getOrThrow();
    if (Objects.isNull(credentials))
    {
      // With no credentials stored, the list is empty rather than an error.
      return usage;
    }
    ServerConfig serverConfig = mConfigProvider.getServerConfig();
    for (Server server : mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX))
    {
      for (StoreDescriptor store : serverConfig.getStores(server))
      {
        if (usesCredentials(store.getContainer(), credentials))
        {
          // One pair per matching store, so a server with two matching volumes appears twice.
          usage.add(Pair.of(server, store.getVolumeName()));
        }
      }
    }
    return usage;
  }

  /**
   * The servers whose backup keeps its blobs or its archived metadata with the credentials.
   */
  public List<Server> credentialsBackupUsage()
  {
    List<Server> usage = new ArrayList<>();
    SproxydStoreConfiguration credentials = get().getOrThrow();
    if (Objects.isNull(credentials))
    {
      return usage;
    }
    ServerConfig serverConfig = mConfigProvider.getServerConfig();
    for (Server server : mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX))
    {
      // Either descriptor may be null; usesCredentials treats null as no match.
      if (usesCredentials(serverConfig.getBackupBlobsStoreDescriptor(server), credentials)
        || usesCredentials(serverConfig.getBackupArchivingStoreDescriptor(server), credentials))
      {
        usage.add(server);
      }
    }
    return usage;
  }

  private static boolean usesCredentials(Container storeDescriptor, SproxydStoreConfiguration credentials)
  {
    // A descriptor with no store configuration id, or with a different id, does not count.
    return storeDescriptor != null
      && storeDescriptor.has(GenericStoreDescriptor.STORE_CONFIGURATION_ID)
      && credentials.getId().equals(storeDescriptor.getString(GenericStoreDescriptor.STORE_CONFIGURATION_ID));
  }
}
