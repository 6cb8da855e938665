/*
 * Builds, validates, stores and looks up S3-style bucket configurations kept in the global config,
 * and reports which servers use a given configuration uuid. Building credentials turns request
 * parameters into a Container, checks the required keys, and then takes either the region path or
 * the url path. Region checks for Alibaba can fall back to a live write and read probe through
 * CheckRemoteStorage, limited to one minute. Every lookup streams over
 * mGlobalConfig.getS3BucketConfigurations(). Add, update and remove go through GlobalConfig
 * element methods keyed by mAttributeList.s3BucketConfigurations. The usage queries walk every
 * server returned by Provisioning.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.vfs.alibaba.InvalidAlibabaRegionException;
import com.jalretia.lib.vfs.alibaba.Regions;
import com.jalretia.lib.vfs.s3.InvalidS3RegionException;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.lib.vfs.s3.S3RegionUtils;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.IncomingStoreImpl;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class BucketManagementUtils
{
   /**
    * Format template for missing-parameter details. Callers pass snake_case names such as
    * "access_key", while the container keys they check are camelCase.
    */
   private static final String MISSING_PARAMETER_ERROR = "missing parameter '%s'";
   private final Provisioning                    mProvisioning;
   @Nonnull
   private final  ConfigProvider                 mConfigProvider;
   private final  CheckRemoteStorage             mCheckRemoteStorage;
   private final  LicenseManager                 mLicenseManager;
   private final  IncomingStoreImpl              mIncomingStore;
   private final  LocalStoreCacheImpl            mLocalStoreCache;
   private final  GlobalConfig                   mGlobalConfig;
   private final  AttributeList                  mAttributeList;

   @Inject
   public BucketManagementUtils(
      Provisioning provisioning,
      ConfigProvider configProvider,
      LicenseManager licenseManager,
      IncomingStoreImpl incomingStore,
      LocalStoreCacheImpl localStoreCache,
      AttributeList attributeList, CheckRemoteStorage checkRemoteStorage
   )
   {
      mProvisioning = provisioning;
      mConfigProvider = configProvider;
      mCheckRemoteStorage = checkRemoteStorage;
      mLicenseManager = licenseManager;
      mIncomingStore = incomingStore;
      mLocalStoreCache = localStoreCache;
      // The global config is taken once, at construction. Every lookup and edit below goes through
      // this same instance.
      mGlobalConfig = configProvider.getGlobalConfig();
      mAttributeList = attributeList;
   }

   /**
    * Runs the local store cache check, and for volumeType 1 also the incoming store check.
    * Whatever either check throws reaches the caller unchanged.
    */
   public void checkRemoteStoresSupported(
   short volumeType
   )
   throws ZxError
   {
      mLocalStoreCache.check();
      // primary message volumes also need the incoming store
      if(volumeType == 1)
      {
         mIncomingStore.check();
      }
   }

   /**
    * For S3, a name that S3RegionUtils rejects becomes InvalidS3RegionException. For ALIBABA, an
    * unknown name is still accepted if a live probe with the same bucket parameters succeeds
    * within one minute. Otherwise the original InvalidAlibabaRegionException is rethrown. The
    * listed other store types throw UnsupportedOperationException. buildS3Credentials only calls
    * this for S3 and ALIBABA.
    */
   static public void validateRegion(
      String regionName,
      StoreType storeType,
      Container bucketConfigurationParameters,
      CheckRemoteStorage checkRemoteStorage)
   {
      switch(storeType)
      {
         case S3:
         {
            try
            {
               S3RegionUtils.regionFromString(regionName);
            }
            catch(IllegalArgumentException e)
            {
               throw new InvalidS3RegionException(regionName);
            }
            break;
         }
         case ALIBABA:
         {
            try
            {
               // The name is lowercased before lookup, so the case of the input does not matter
               // here.
               Regions.fromName(regionName.toLowerCase());
            }
            catch(InvalidAlibabaRegionException e)
            {
               // This call can block the caller for up to a minute while the probe writes, reads
               // and removes a test file.
               if(!checkRemoteStorage.checkRemoteStorageWithTimeout(
                    bucketConfigurationParameters,
                    1,
                    TimeUnit.MINUTES
                 )
               )
               {
                  throw e;
               }
            }
            break;
         }
         case LOCAL:
         case CUSTOM_S3:
         case OPENIO:
         case SWIFT:
         case EMC:
         case SCALITY_S3:
         case CLOUDIAN:
         case CEPH:
         case YANDEX:
         case MINIO:
         {
            throw new UnsupportedOperationException();
         }
      }
   }

   /**
    * Instance overload that supplies the injected CheckRemoteStorage as the probe.
    */
   public void validateRegion(
      String regionName,
      StoreType storeType,
      Container bucketConfigurationParameters
   )
   {
      validateRegion(
         regionName,
         storeType,
         bucketConfigurationParameters,
         mCheckRemoteStorage
      );
   }

   /**
    * Converts the request's original parameters into a Container and delegates with the injected
    * probe.
    */
   public S3BucketConfiguration buildS3Credentials(
      ZEPAPIContext context,
      StoreType storeType
   )
   throws ZxError
   {
      return buildS3Credentials(
         ZEUtils.buildContainer(context.getOriginalParameters()),
         storeType,
         mCheckRemoteStorage
      );
   }


   public S3BucketConfiguration buildS3Credentials(
      Container container,
      StoreType storeType
   )
   throws ZxError
   {
      return buildS3Credentials(
         container,
         storeType,
         mCheckRemoteStorage
      );
   }

   /**
    * Static form for callers without an instance. They must pass their own CheckRemoteStorage.
    */
   static public S3BucketConfiguration buildS3Credentials(
      ZEPAPIContext context,
      StoreType storeType,
      CheckRemoteStorage checkRemoteStorage
   )
   throws ZxError
   {
      return buildS3Credentials(ZEUtils.buildContainer(context.getOriginalParameters()), storeType, checkRemoteStorage);
   }

   /**
    * accessKey, secret and bucketName are required. A missing one throws INVALID_CREDENTIALS, with
    * a detail naming the parameter in snake_case. For S3 and ALIBABA a non-blank region wins over
    * url: the region branch stores no url and no signature version. Other store types ignore the
    * region. The url branch stores url and
    * signatureVersion. Both branches pass a null UUID.
    */
   static public S3BucketConfiguration buildS3Credentials(
      Container container,
      StoreType storeType,
      CheckRemoteStorage checkRemoteStorage
   )
   throws ZxError
   {
      // Stays null unless one of the two branches below builds a configuration. The null check at
      // the end turns that case into an error.
      S3BucketConfiguration s3BucketConfiguration = null;

      // The "V2" default only matters on the url path. The region path never passes a signature
      // version.
      String              signatureVersion        = container.optString("signatureVersion", "V2");
      String              regionName              = container.optString("region", "");
      String              url                     = container.optString("url", "");

      if(!container.has("accessKey"))
      {
         ZxError zxError = new ZxError(ErrorCodes.INVALID_CREDENTIALS);
         zxError.setDetail("details", Collections.singletonList(String.format(MISSING_PARAMETER_ERROR, "access_key")));
         throw zxError;
      }

      if(!container.has("secret"))
      {
         ZxError zxError = new ZxError(ErrorCodes.INVALID_CREDENTIALS);
         zxError.setDetail("details", Collections.singletonList(String.format(MISSING_PARAMETER_ERROR, "secret")));
         throw zxError;
      }

      if(!container.has("bucketName"))
      {
         ZxError zxError = new ZxError(ErrorCodes.INVALID_CREDENTIALS);
         zxError.setDetail("details", Collections.singletonList(String.format(MISSING_PARAMETER_ERROR, "bucket_name")));
         throw zxError;
      }

      // The region path needs the region key, a non-blank value and store type S3 or ALIBABA. For
      // example, region "   " with url set falls through to the url path. A region given for
      // CUSTOM_S3 is ignored in the same way.
      if(container.has("region") && !StringUtils.isBlank(regionName)
         && (storeType == StoreType.S3 || storeType == StoreType.ALIBABA))
      {
         try
         {
            validateRegion(regionName, storeType, container, checkRemoteStorage);

            s3BucketConfiguration = new S3BucketConfiguration(
               null,
               container.getString("accessKey"),
               container.getString("secret"),
               container.getString("bucketName"),
               container.optString("destinationPath", ""),
               S3FS.Protocol.HTTPS,
               regionName,
               null,
               storeType
            );
         }
         catch(InvalidAlibabaRegionException | InvalidS3RegionException e)
         {
            // Region failures are reported as INVALID_CREDENTIALS, with the exception message as
            // the only detail.
            ZxError zxError = new ZxError(ErrorCodes.INVALID_CREDENTIALS);
            zxError.setDetail("details", Collections.singletonList(e.getMessage()));
            throw zxError;
         }
      }
      else if(container.has("url"))
      {
         s3BucketConfiguration = new S3BucketConfiguration(
            null,
            container.getString("accessKey"),
            container.getString("secret"),
            container.getString("bucketName"),
            container.optString("destinationPath", ""),
            S3FS.Protocol.HTTPS,
            null,
            url,
            storeType,
            signatureVersion
         );
      }


      // Reached when neither path applied. S3 and ALIBABA get a message naming both options, while
      // other types only need url.
      if(s3BucketConfiguration == null)
      {
         ZxError zxError = new ZxError(ErrorCodes.INVALID_CREDENTIALS);
         String errorMessage;
         if(storeType.equals(StoreType.ALIBABA) || storeType.equals(StoreType.S3))
         {
            errorMessage = "'region' or 'url' parameter must be specified";
         }
         else
         {
            errorMessage = String.format(MISSING_PARAMETER_ERROR, "url");
         }
         zxError.setDetail("details", Collections.singletonList(errorMessage));
         throw zxError;
      }

      return s3BucketConfiguration;
   }

   /**
    * Linear scan over the stored configurations by uuid. No match throws INVALID_CREDENTIALS
    * rather than returning null.
    */
   public S3BucketConfiguration retrieveCredentialsFromUUID(
      @Nonnull String bucketConfigurationId
   )
   throws ZxError
   {
      for(S3BucketConfiguration bucketConfiguration : mGlobalConfig.getS3BucketConfigurations())
      {
         if(bucketConfiguration.getUuid()
                               .equals(bucketConfigurationId))
         {
            return bucketConfiguration;
         }
      }
      throw new ZxError(ErrorCodes.INVALID_CREDENTIALS);
   }

   @Nullable
   public S3BucketConfiguration retrieveEqualConfigurationFromConfigOrNull(
      S3BucketConfiguration bucketConfiguration
   )
   {
      // Matching uses S3BucketConfiguration.equals, so it depends on which fields that method
      // compares.
      return retrieveConfigurationFromConfigOrNull(bucketConfiguration::equals);
   }

   @Nullable
   public S3BucketConfiguration retrieveSameUuidConfigurationFromConfigOrNull(
      S3BucketConfiguration bucketConfiguration
   )
   {
      return retrieveByUuidConfigurationFromConfigOrNull(bucketConfiguration.getUuid());
   }

   @Nullable
   public S3BucketConfiguration retrieveByUuidConfigurationFromConfigOrNull(
      String bucketConfigurationId
   )
   {
      return retrieveConfigurationFromConfigOrNull(bucket -> bucket.getUuid().equals(bucketConfigurationId));
   }

   @Nullable
   public S3BucketConfiguration retrieveConfigurationFromConfigOrNull(
      Predicate<S3BucketConfiguration> predicate
   )
   {
      // findAny gives no guarantee which match is returned when several configurations satisfy the
      // predicate. Null means none matched.
      return
         mGlobalConfig.getS3BucketConfigurations()
                      .stream()
                      .filter(predicate)
                      .findAny()
                      .orElse(null);
   }

   /**
    * Deduplicates by equals. If an equal configuration already exists, nothing is added and the
    * stored one's uuid is returned. Otherwise the argument is added and its own uuid is returned.
    */
   public String addConfiguration(
      S3BucketConfiguration bucketConfiguration
   )
   throws ZxError
   {
      S3BucketConfiguration bucketConfigurationUsed = retrieveEqualConfigurationFromConfigOrNull(bucketConfiguration);
      if(Objects.isNull(bucketConfigurationUsed))
      {
         bucketConfigurationUsed = bucketConfiguration;
         mGlobalConfig.addElement(mAttributeList.s3BucketConfigurations, bucketConfiguration);
      }
      return bucketConfigurationUsed.getUuid();
   }

   /**
    * Matches by uuid. If no stored configuration has that uuid, the error is logged and the update
    * is added as a new element instead of failing.
    */
   public void updateConfiguration(
      S3BucketConfiguration updatedBucketConfiguration
   )
   throws ZxError
   {
      S3BucketConfiguration oldBucketConfiguration = retrieveSameUuidConfigurationFromConfigOrNull(updatedBucketConfiguration);
      if(Objects.isNull(oldBucketConfiguration))
      {
         ZELog.powerstore.err("Unable to retrieve bucket configuration with uuid " + updatedBucketConfiguration.getUuid());
         mGlobalConfig.addElement(mAttributeList.s3BucketConfigurations, updatedBucketConfiguration);
      }
      else
      {
         mGlobalConfig.editElement(mAttributeList.s3BucketConfigurations, oldBucketConfiguration, updatedBucketConfiguration);
      }
   }

   /**
    * An unknown uuid is only logged. No exception is thrown, so callers cannot tell that nothing
    * was removed.
    */
   public void removeConfiguration(
      String bucketConfigurationUuidToRemove
   )
   throws ZxError
   {
      S3BucketConfiguration oldBucketConfiguration = retrieveByUuidConfigurationFromConfigOrNull(bucketConfigurationUuidToRemove);
      if(Objects.isNull(oldBucketConfiguration))
      {
         ZELog.powerstore.err("Unable to retrieve bucket configuration with uuid " + bucketConfigurationUuidToRemove);
      }
      else
      {
         mGlobalConfig.removeElement(mAttributeList.s3BucketConfigurations, oldBucketConfiguration);
      }
   }

   /**
    * A null storeType selects every configuration.
    */
   public Collection<S3BucketConfiguration> getConfigurations(
      @Nullable StoreType storeType
   )
   {
      Predicate<S3BucketConfiguration> predicate;
      if(Objects.isNull(storeType))
      {
         predicate = bucketConfiguration -> true;
      }
      else
      {
         predicate = bucketConfiguration -> bucketConfiguration.getStoreType() == storeType;
      }

      return getConfigurations(predicate);
   }

   public Collection<S3BucketConfiguration> getConfigurations(
      Predicate<S3BucketConfiguration> predicate
   )
   {
      // Collecting into a Set drops ordering and merges entries that are equal by
      // S3BucketConfiguration.equals.
      return
         mGlobalConfig.getS3BucketConfigurations()
                      .stream()
                      .filter(predicate)
                      .collect(Collectors.toSet());
   }

   /**
    * Returns (hostname, volume name) pairs across all servers from two sources. The first is S3
    * stores whose bucketConfigurationId matches. The second is generic stores whose container
    * holds a matching "bucketConfigurationId"; their name comes from the "volumeName" key. The set
    * merges a pair found through both sources.
    */
   public Set<Pair<String, String>> getBucketConfigurationVolumesUsage(String bucketConfigurationUuid)
   {
      ServerConfig serverConfig = mConfigProvider.getServerConfig();
      Set<Pair<String, String>> set = new HashSet<>();
      for(Server server : mProvisioning.getAllServers())
      {
         serverConfig.getS3Stores(server)
                 .stream()
                 .filter(store -> bucketConfigurationUuid.equals(store.getBucketConfigurationId()))
                 .forEach(store -> set.add(Pair.of(server.getServerHostname(), store.getName())));
         serverConfig.getStores(server)
                     .stream()
                     .filter(store -> store.getContainer().has("bucketConfigurationId") && bucketConfigurationUuid.equals(store.getContainer().getString("bucketConfigurationId")))
                     .forEach(store -> set.add(
                        Pair.of(
                           server.getServerHostname(),
                           store.getContainer().getString("volumeName")
                        )
                     ));
      }
      return set;
   }

   /**
    * Collects the hostnames whose backup store descriptor refers to the given uuid.
    */
   public Set<String> getBucketConfigurationBackupUsage(String bucketConfigurationUuid)
   {
      Set<String> set = new HashSet<>();
      for(Server server : mProvisioning.getAllServers())
      {
         backupArchivingConfigurationOnServer(server)
            .map(currentBackupBucketUuid -> {
               if(currentBackupBucketUuid.equals(bucketConfigurationUuid))
               {
                  set.add(server.getServerHostname());
               }
               return null;
            });
      }
      return set;
   }

   /**
    * Same lookup as below, for the local server only.
    */
   public Optional<String> currentBackupArchiveConfiguration()
   {
      return backupArchivingConfigurationOnServer(mProvisioning.getLocalServer());
   }

   /**
    * Uses the archiving descriptor when backup archiving is enabled on the server, and the backup
    * blobs descriptor otherwise. The result is empty when the chosen descriptor has no
    * bucketConfigurationId.
    */
   public Optional<String> backupArchivingConfigurationOnServer(Server server)
   {
      ServerConfig serverConfig = mConfigProvider.getServerConfig();
      Container storeDescriptor;
      if(serverConfig.isBackupArchivingEnabled(server))
      {
         storeDescriptor = serverConfig.getBackupArchivingStoreDescriptor(server);
      }
      else
      {
         storeDescriptor = serverConfig.getBackupBlobsStoreDescriptor(server);
      }
      if(storeDescriptor.has("bucketConfigurationId"))
      {
         return Optional.of(storeDescriptor.getString("bucketConfigurationId"));
      }
      return Optional.empty();
   }
}
