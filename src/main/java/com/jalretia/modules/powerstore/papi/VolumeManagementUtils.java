/*
 * Creates storage volumes and registers the stores that live on them. Each create path does the
 * same steps in the same order. It makes a volume through the volume manager at a random
 * "/<type>-<UUID>" path and makes it current when asked. It then writes the new volume id into the
 * store's config container and appends that container to the local server's stores element.
 * Finally it registers a cacheable store built from a descriptor under the same volume id. S3
 * stores get their container from createS3ContainerDescriptor and their descriptor from a
 * caller-supplied provider, while Sproxyd and centralized stores bring a descriptor that already
 * owns its container.
 */
package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.UUID;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class VolumeManagementUtils
{
  /**
   * Keys under which store settings are saved in a config container; the create methods below
   * write them and VOLUME_ID is added once the volume exists.
   */
  public static final String STORE_CONFIGURATION_ID            = "storeConfigurationId";
  public static final String STORE_TYPE                        = "storeType";
  public static final String VOLUME_NAME                       = "volumeName";
  public static final String BUCKET_CONFIGURATION_ID           = "bucketConfigurationId";
  public static final String USE_INFREQUENT_ACCESS             = "useInfrequentAccess";
  public static final String INFREQUENT_ACCESS_THRESHOLD       = "infrequentAccessThreshold";
  public static final String USE_INTELLIGENT_TIERING           = "useIntelligentTiering";
  public static final String VOLUME_PREFIX                     = "volumePrefix";
  public static final String IS_CURRENT                        = "isCurrent";
  public static final String CENTRALIZED                       = "centralized";
  public static final String VOLUME_ID                         = "volumeId";

  private final VolumeManager volumeManager;
  private final ServerConfig serverConfig;
  private final Provisioning provisioning;
  private final AttributeList attributeList;
  private final StoreManager storeManager;
  private final CacheableStoreBuilderFactory cacheableStoreBuilderFactory;

  @Inject
  public VolumeManagementUtils(
      VolumeManager volumeManager, ConfigProvider configProvider,
      Provisioning provisioning, AttributeList attributeList, StoreManager storeManager,
      CacheableStoreBuilderFactory cacheableStoreBuilderFactory
  )
  {
    this.volumeManager = volumeManager;
    this.serverConfig = configProvider.getServerConfig();
    this.provisioning = provisioning;
    this.attributeList = attributeList;
    this.storeManager = storeManager;
    this.cacheableStoreBuilderFactory = cacheableStoreBuilderFactory;
  }

  /**
   * Lets the caller turn the container built here into a StoreDescriptor for the given store type;
   * it is called only after VOLUME_ID has been put into that container.
   */
  public interface S3StoreDescriptorProvider
  {
    StoreDescriptor apply(
        Container container, StoreType storeType
    );
  }

  /**
   * Builds the S3 config container, creates the volume, saves the container in the server config
   * and registers the store, in that order.
   */
  public void createS3CompatibleVolume(
      String bucketUUID,
      StoreType storeType,
      String volumeName,
      String volumePrefix,
      boolean useInfrequentAccess,
      long infrequentAccessThreshold,
      boolean useIntelligentTiering,
      boolean isCurrent,
      boolean centralized,
      short volumeType,
      S3StoreDescriptorProvider s3StoreDescriptorProvider
  ) throws ZxError
  {
    Container container = createS3ContainerDescriptor(
        bucketUUID,
        storeType,
        volumeName,
        volumePrefix,
        useInfrequentAccess,
        infrequentAccessThreshold,
        useIntelligentTiering,
        isCurrent, centralized
    );
    // The path is the enum name, a dash and a random UUID, so two volumes of the same type never
    // share a path; volumes are created compressed with a threshold of 0.
    String volumeId = createVolume(
        storeType,
        volumeName,
        "/" + storeType.name() + "-" + UUID.randomUUID(),
        volumeType,
        true,
        0L,
        isCurrent
    );

    // The container must carry the volume id before it is saved and before the provider builds a
    // descriptor from it, so the stored config and the registered store point at the same volume.
    container.putString(VOLUME_ID, volumeId);

    // Appends the container to the local server's stores element of the server config.
    serverConfig.addElement(
        provisioning.getLocalServer(),
        attributeList.stores,
        container
    );

    // The store is registered under the same volume id that was written into its container.
    storeManager.register(
        cacheableStoreBuilderFactory.create(s3StoreDescriptorProvider.apply(
            container,
            storeType
        )),
        volumeId
    );
  }

  /**
   * Same sequence as the S3 path, but the descriptor is supplied ready-made and only needs its
   * volume id set.
   */
  public void createSproxydVolume(
      GenericStoreDescriptor descriptor,
      boolean isCurrent,
      short volumeType
  ) throws ZxError
  {
    // Here the path is built from StoreType.SPROXYD by string concatenation, which uses the enum's
    // toString() rather than name().
    String volumeId = createVolume(
        StoreType.SPROXYD,
        descriptor.getVolumeName(),
        "/" + StoreType.SPROXYD + "-" + UUID.randomUUID(),
        volumeType,
        true,
        0L,
        isCurrent
    );

    // Sets the volume id before getContainer() is saved, so the saved config includes it.
    descriptor.setVolumeId(volumeId);

    serverConfig.addElement(
        provisioning.getLocalServer(),
        attributeList.stores,
        descriptor.getContainer()
    );

    storeManager.register(cacheableStoreBuilderFactory.create(descriptor), volumeId);
  }

  /**
   * Fills a new container with the S3 settings but no VOLUME_ID; the caller adds that once the
   * volume exists.
   */
  public Container createS3ContainerDescriptor(
      String bucketUUID,
      StoreType storeType,
      String volumeName,
      String volumePrefix,
      boolean useInfrequentAccess,
      long infrequentAccessThreshold,
      boolean useIntelligentTiering,
      boolean isCurrent,
      boolean centralized
  )
  {
    Container container = new ContainerImpl();
    container.putString(STORE_TYPE, storeType.name());
    container.putString(VOLUME_NAME, volumeName);
    container.putString(BUCKET_CONFIGURATION_ID, bucketUUID);
    container.putBoolean(USE_INFREQUENT_ACCESS, useInfrequentAccess);
    container.putLong(INFREQUENT_ACCESS_THRESHOLD, infrequentAccessThreshold);
    container.putBoolean(USE_INTELLIGENT_TIERING, useIntelligentTiering);
    container.putString(VOLUME_PREFIX, volumePrefix);
    container.putBoolean(IS_CURRENT, isCurrent);
    container.putBoolean(CENTRALIZED, centralized);
    return container;
  }

  /**
   * Same as the S3 container but keyed by STORE_CONFIGURATION_ID and without the infrequent-access
   * and tiering keys.
   */
  public Container createGenericContainerDescriptor(
      String storeConfigurationId,
      StoreType storeType,
      String volumeName,
      String volumePrefix,
      boolean isCurrent,
      boolean centralized
  )
  {
    Container container = new ContainerImpl();
    container.putString(STORE_TYPE, storeType.name());
    container.putString(VOLUME_NAME, volumeName);
    container.putString(STORE_CONFIGURATION_ID, storeConfigurationId);
    container.putString(VOLUME_PREFIX, volumePrefix);
    container.putBoolean(IS_CURRENT, isCurrent);
    container.putBoolean(CENTRALIZED, centralized);
    return container;
  }

  /**
   * Shared by all create paths; returns the id of the new volume as a string.
   */
  String createVolume(
      StoreType storeType,
      String name,
      String path,
      short volumeType,
      boolean compressed,
      long compressionThreshold,
      boolean current
  )
  {
    // The last argument is true only when the store type is LOCAL, and false for every remote
    // type.
    StoreVolume newVol = volumeManager.create(
        (short) -1,
        volumeType,
        name,
        path,
        compressed,
        compressionThreshold,
        StoreType.LOCAL.equals(storeType)
    );
    if (current)
    {
      // The string id is parsed as a short to select the current volume for this volume type; an
      // id that is not a number within the short range throws NumberFormatException after the
      // volume has already been created.
      volumeManager.setCurrentVolume(volumeType, Short.parseShort(newVol.getId()));
    }
    return newVol.getId();
  }

  /**
   * Same volume-then-config-then-register sequence as the other create methods, with type and name
   * taken from the descriptor.
   */
  public void registerCentralizedStore(
      StoreDescriptor storeDescriptor,
      short volumeType,
      boolean current
  ) throws ZxError
  {
    String volumeId = createVolume(
        storeDescriptor.getType(), storeDescriptor.getVolumeName(),
        "/" + storeDescriptor.getType() + "-" + UUID.randomUUID(),
        volumeType, true, 0L, current
    );
    storeDescriptor.setVolumeId(volumeId);

    Container container = storeDescriptor.getContainer();
    serverConfig.addElement(
        provisioning.getLocalServer(),
        attributeList.stores,
        container
    );

    storeManager.register(cacheableStoreBuilderFactory.create(storeDescriptor), volumeId);
  }
}
