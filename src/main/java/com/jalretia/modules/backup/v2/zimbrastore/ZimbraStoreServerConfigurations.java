/*
 * Snapshots the server-wide configuration for a backup into one Container. buildContainer reads
 * provisioning for the selected domains, together with their distribution lists and dynamic
 * groups. It then adds the selected COS, the global config, all zimlets, one local config key, the
 * server configuration containers and the store volumes, each under its own key. Every provisioned
 * object is stored as the container ZEUtils builds from its attributes, while volumes are written
 * field by field. Nothing is cached, so each call reads live state and returns a new container.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ZEUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Group;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * The server-wide configuration as a backup keeps it: one section a kind of object (domains, COS,
 * distribution lists, dynamic groups, global and local configuration, zimlets, servers, volumes), each
 * object as its attributes. Empty domain or COS lists select them all.
 */
public class ZimbraStoreServerConfigurations
{
  /**
   * Used both as the local config key that is read and as the key it is stored under, so a restore
   * finds it under the same name.
   */
  public static final String LDAP_MASTER_URL = "ldap_master_url";

  private final Provisioning                            mProvisioning;
  private final ZimbraStoreServerConfigurationContainer mServerConfigurationContainer;
  private final VolumeManager                           mVolumeManager;

  @Inject
  public ZimbraStoreServerConfigurations(
    Provisioning provisioning,
    ZimbraStoreServerConfigurationContainer serverConfigurationContainer,
    VolumeManager volumeManager
  )
  {
    mProvisioning = provisioning;
    mServerConfigurationContainer = serverConfigurationContainer;
    mVolumeManager = volumeManager;
  }

  /**
   * The domain filter holds domain names and the COS filter holds COS ids. Whatever provisioning
   * throws is not caught here and reaches the caller.
   */
  public Container buildContainer(List<String> domains, List<String> cosIdList) throws ZimbraException
  {
    Container container = new ContainerImpl();

    ContainerListContainer domainList = new ContainerListContainer();
    ContainerListContainer distributionLists = new ContainerListContainer();
    ContainerListContainer dynamicGroups = new ContainerListContainer();
    for (Domain domain : mProvisioning.getAllDomains())
    {
      // A domain is skipped only when a filter is given and its name is not in it. The
      // distribution lists and groups of a skipped domain are left out too.
      if (!domains.isEmpty() && !domains.contains(domain.getName()))
      {
        continue;
      }
      domainList.add(ZEUtils.buildContainer(domain.getAttrs(false)));
      // Ids of this domain's distribution lists, so that the group loop below can tell which
      // groups were already stored.
      Set<String> distributionListIds = new HashSet<>();
      for (DistributionList distributionList : mProvisioning.getAllDistributionLists(domain))
      {
        distributionListIds.add(distributionList.getId());
        distributionLists.add(ZEUtils.buildContainer(distributionList.getAttrs(false)));
      }
      for (Group group : mProvisioning.getAllGroups(domain))
      {
        // A group whose id matches a distribution list of the same domain is left out: with lists
        // {A} and groups {A, B}, only B goes into dynamicGroups.
        if (!distributionListIds.contains(group.getId()))
        {
          dynamicGroups.add(ZEUtils.buildContainer(group.getAttrs(false)));
        }
      }
    }
    container.putListContainer("domains", domainList);
    container.putListContainer("distributionsList", distributionLists);
    container.putListContainer("dynamicGroups", dynamicGroups);

    ContainerListContainer cosList = new ContainerListContainer();
    for (Cos cos : mProvisioning.getAllCos())
    {
      if (cosIdList.isEmpty() || cosIdList.contains(cos.getId()))
      {
        cosList.add(ZEUtils.buildContainer(cos.getAttrs(false)));
      }
    }
    container.putListContainer("cos", cosList);

    container.putContainer("globalConfig", ZEUtils.buildContainer(mProvisioning.getConfig().getAttrs(false)));

    ContainerListContainer zimlets = new ContainerListContainer();
    for (Zimlet zimlet : mProvisioning.listAllZimlets())
    {
      zimlets.add(ZEUtils.buildContainer(zimlet.getAttrs(false)));
    }
    container.putListContainer("zimlets", zimlets);

    Container localConfig = new ContainerImpl();
    // Only this single local config entry is backed up.
    localConfig.putString(LDAP_MASTER_URL, LocalConfig.get(LDAP_MASTER_URL));
    container.putContainer("localConfig", localConfig);

    ContainerListContainer serverConfig = new ContainerListContainer();
    // The containers of the injected server configuration container are added as they are.
    serverConfig.addAll(mServerConfigurationContainer.getContainers());
    container.putListContainer("serverConfig", serverConfig);

    // the volumes of this server, which a raw restore creates again before the items it holds
    ContainerListContainer volumes = new ContainerListContainer();
    for (StoreVolume volume : mVolumeManager.getAll())
    {
      Container volumeContainer = new ContainerImpl();
      volumeContainer.putString("id", volume.getId());
      // Type and compression threshold are stored as longs and compressed as a boolean, so a
      // reader must use the matching typed getters.
      volumeContainer.putLong("type", volume.getType());
      volumeContainer.putString("name", volume.getName());
      volumeContainer.putString("rootPath", volume.getRootPath());
      volumeContainer.putBoolean("compressed", volume.getCompressBlobs());
      volumeContainer.putLong("compressionThreshold", volume.getCompressionThreshold());
      volumes.add(volumeContainer);
    }
    container.putListContainer("volumes", volumes);

    return container;
  }
}
