/*
 * Updates an existing storage volume from a request. It looks the volume up by name and rejects
 * the request unless the requested store type matches the type implied by the volume's root path.
 * It then rewrites the volume record (name, type, path, compression), optionally makes the volume
 * current, and restarts the bulk-delete service for it. Finally it switches on the store type:
 * local volumes just get a message, while remote types rebuild their store descriptor in the local
 * server's config from the stored container plus any request overrides, and re-register a
 * cacheable store under the same volume id.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.CannotUnsetCurrentFromVolume;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3CacheableStoreBuilderFactory;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.IncomingStore;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.jalretia.modules.powerstore.services.bulkdelete.ZimbraVolumeVFSIdentifier;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * Request handler whose single entry point is handle; the private update methods are only reached
 * through its final switch, after the volume record itself has been updated.
 */
public class DoUpdateVolumeHandler extends ZEPAPIHandler
{
  private final StoreManager mStoreManager;
  private final S3CacheableStoreBuilderFactory mS3CacheableStoreBuilderFactory;
  private final CacheableStoreBuilderFactory mCacheableStoreBuilderFactory;
  /**
   * Resolved once in the constructor; every config read, edit, add and remove in this handler
   * targets this server.
   */
  private final Server mLocalServer;
  /**
   * Taken from the config provider at construction and reused for all store descriptor lookups and
   * edits.
   */
  private final ServerConfig mServerConfig;
  /**
   * Checked before a non-local volume is saved as primary.
   */
  private final IncomingStore  mIncomingStore;
  private final VolumeManager mVolumeManager;
  private final AttributeList mAttributeList;
  /**
   * Its service for a volume is restarted after each update that reaches the store-type switch,
   * local volumes included.
   */
  private final BulkDeleteService mBulkDeleteService;

  @Inject
  public DoUpdateVolumeHandler(
    final VolumeManager volumeManager,
    final ConfigProvider configProvider,
    final StoreManager storeManager,
    final S3CacheableStoreBuilderFactory s3CacheableStoreBuilderFactory,
    final CacheableStoreBuilderFactory cacheableStoreBuilderFactory,
    final Provisioning provisioning,
    final IncomingStore incomingStore,
    final AttributeList attributeList,
    final BulkDeleteService bulkDeleteService
  )
  {
    mVolumeManager = volumeManager;
    mStoreManager = storeManager;
    mS3CacheableStoreBuilderFactory = s3CacheableStoreBuilderFactory;
    mCacheableStoreBuilderFactory = cacheableStoreBuilderFactory;
    // Fetched once, so the handler stays bound to whatever server was local when it was
    // constructed.
    mLocalServer = provisioning.getLocalServer();
    mServerConfig = configProvider.getServerConfig();
    mIncomingStore = incomingStore;
    mAttributeList = attributeList;
    mBulkDeleteService = bulkDeleteService;
  }

  /**
   * Throws the not-found error when the store type implied by the volume's root path is not the
   * given type, so a type mismatch looks to the caller like a missing volume.
   */
  private void throwExceptionIfWrongType(StoreType type, final StoreVolume volume, final String currentVolumeName) throws UnableToFindVolumeError
  {
    if(!type.equals(StoreType.fromRootPath(volume.getRootPath())))
    {
      throw new UnableToFindVolumeError(currentVolumeName);
    }
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // When storeType is absent, the name of LOCAL is parsed, so requests with no type are treated
    // as local volumes.
    StoreType type = StoreType.fromString(context.getParameter("storeType", StoreType.LOCAL.name()));
    String currentVolumeName = context.getParameter("currentVolumeName");

    StoreVolume volume = mVolumeManager.getVolumeByName(currentVolumeName);

    // An unknown name stops the request before any parameter is validated or anything is written.
    if(volume==null)
    {
      throw new UnableToFindVolumeError(currentVolumeName);
    }

    // A request labelled S3 whose root path implies a different type is retyped as CUSTOM_S3. The
    // check below then accepts it only if the path actually implies CUSTOM_S3, and the switch
    // sends it down the S3-compatible branch.
    if(type.equals(StoreType.S3) && !type.equals(StoreType.fromRootPath(volume.getRootPath())))
    {
      type = StoreType.CUSTOM_S3;
    }

    // Any remaining mismatch between the requested type and the path-derived type is reported as a
    // missing volume rather than a bad type.
    if(!type.equals(StoreType.fromRootPath(volume.getRootPath())))
    {
      throw new UnableToFindVolumeError(currentVolumeName);
    }

    String name = context.getParameter("volumeName", volume.getName());

    // A blank or all-whitespace name, for example "   ", falls back to the current name so the
    // volume never ends up unnamed.
    if(name.trim().isEmpty())
    {
      name = volume.getName();
    }

    // Absent keeps the stored type code. "primary" maps to 1, "secondary" to 2 and "index" to 10,
    // and index is allowed only for local stores.
    final String volumeTypeString = context.getParameter("volumeType",null);
    short volumeType;
    if(volumeTypeString == null)
    {
      volumeType = volume.getType();
    }
    else if(volumeTypeString.equals("primary")
    || volumeTypeString.equals("secondary")
    || volumeTypeString.equals("index"))
    {
      if (volumeTypeString.equals("primary"))
      {
        volumeType = 1;
      }
      else if (volumeTypeString.equals("secondary"))
      {
        volumeType = 2;
      }
      else
      {
        if(StoreType.LOCAL.equals(type))
        {
          volumeType = 10;
        }
        else
        {
          // Unlike the other rejections this is not a ZxError, so it reaches the caller as an
          // unchecked exception.
          throw new UnsupportedOperationException(type + " store cannot be index.");
        }
      }
    }
    else
    {
      // Unknown type strings return an encoded error response instead of throwing; nothing has
      // been written at this point.
      return encodeError(new InvalidVolumeTypeError());
    }

    // Defaulting to true means an absent volumeCurrent never triggers this check. Only an explicit
    // false on a volume that is the current primary or secondary message volume is refused.
    if(
      !context.getBoolean("volumeCurrent", true)
      && isVolumeCurrent(currentVolumeName)
    )
    {
      throw new CannotUnsetCurrentFromVolume();
    }

    // Here the default is false, so leaving the parameter out leaves the current-volume setting
    // untouched.
    boolean isCurrent = context.getBoolean("volumeCurrent", false);

    String path = context.getParameter("volumePath", volume.getRootPath());
    // This type comes from the new path, which may differ from the request type used in the final
    // switch.
    StoreType storeType = StoreType.fromRootPath(path);

    boolean checkPath = true;

    // Non-local paths get a leading slash and skip the path check during update. For example,
    // "abc" becomes "/abc" when the path does not map to LOCAL.
    if(!StoreType.LOCAL.equals(storeType))
    {
      if (!path.startsWith("/"))
      {
        path = "/" + path;
      }
      checkPath = false;
    }

    // Compression flag and threshold default to the stored values, so omitted parameters keep what
    // the volume already has.
    boolean compressed = context.getBoolean("volumeCompressed", volume.getCompressBlobs());
    long compressionThreshold = context.getLong("volumeThreshold", volume.getCompressionThreshold());

    // The record is rewritten when any editable parameter is present or the normalized path
    // differs from the stored root path. Adding the leading slash alone can therefore force an
    // update even when volumePath was not sent.
    if(
      context.containsParameter("volumeName")
      || context.containsParameter("volumeType")
      || context.containsParameter("volumePath")
      || context.containsParameter("volumeCompressed")
      || context.containsParameter("volumeThreshold")
      || !volume.getRootPath().equals(path)
    )
    {
      // Uses the new type code and the path-derived store type, so a remote volume being made
      // primary triggers the incoming-store check before it is saved.
      if(
        volumeType == 1
        && StoreType.LOCAL != storeType
      )
      {
        mIncomingStore.check();
      }
      mVolumeManager.update(volume.getId(),volumeType,name,path,compressed, compressionThreshold, checkPath);
    }

    if(isCurrent)
    {
      // Uses the possibly updated type code, so the volume becomes current for its new role.
      mVolumeManager.setCurrentVolume(volumeType, Short.valueOf(volume.getId()));
    }

    // Runs before the store-specific update, so the restart happens even if the descriptor lookup
    // below later fails.
    mBulkDeleteService.restartBulkDeleteVfsService(new ZimbraVolumeVFSIdentifier(volume.getId()));
    // Dispatches on the request type, which may have become CUSTOM_S3 above, not on the type
    // derived from the new path.
    switch (type)
    {
      case LOCAL:
      {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        // This message has no quotes around the name, unlike buildOKResponse used by the remote
        // branches.
        resp.json().put("response", new JSONObject().put("message", "Volume " + currentVolumeName + " updated."));
        return resp.setOk();
      }
      case S3:
      {
        return updateS3Volume(volume.getId(),currentVolumeName,name,context);
      }
      case OPENIO:
      {
        return updateOpenIOVolume(volume.getId(),currentVolumeName,name,context, type);    }
      case SWIFT:
      {
        return updateSwiftVolume(volume.getId(),currentVolumeName,name,context, type);
      }
      case EMC:
      case SCALITY_S3:
      case CLOUDIAN:
      case CEPH:
      case YANDEX:
      case ALIBABA:
      case CUSTOM_S3:
      case MINIO:
      {
        return updateS3CompatibleVolume(volume.getId(),currentVolumeName,name,context, type);
      }
    }
    // Only store types with no case above reach this line; the not-found error uses the name from
    // the request.
    throw new UnableToFindVolumeError(context.getParameter("currentVolumeName"));
  }

  /**
   * Matches by name against the current primary message volume first, then against the current
   * secondary one, which may be null, in which case the result is false.
   */
  private boolean isVolumeCurrent(final String currentVolumeName)
  {
    boolean isCurrent;
    final String primaryCurrentVolumeName = mVolumeManager.getCurrentMessageVolume().getName();

    if(currentVolumeName.equals(primaryCurrentVolumeName))
    {
      isCurrent = true;
    }
    else
    {
      final StoreVolume currentSecondaryMessageVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
      isCurrent = (currentSecondaryMessageVolume != null) && currentVolumeName.equals(currentSecondaryMessageVolume.getName());
    }
    return isCurrent;
  }

  /**
   * First searches the S3 store list, matched by descriptor name, and moves a match into the
   * general stores list under the new container format. Otherwise it searches the general stores
   * list by volume name and edits in place. In both paths, when volumePrefix and serverPrefix are
   * both sent, serverPrefix wins because it is written second.
   */
  private ZEPAPIResponse updateS3Volume(final String volumeId, final String currentVolumeName, final String name, final ZEPAPIContext context) throws ZxError
  {
    for(S3StoreDescriptor storeDescriptor: mServerConfig.getS3Stores(mLocalServer))
    {
      if(storeDescriptor.getName().equals(currentVolumeName))
      {
        Container newContainer = storeDescriptor.toContainer();
        // The S3-list descriptor keys on name, while entries in the general list are matched by
        // volumeName, so name is dropped and the display name goes under volumeName.
        newContainer.remove("name");
        newContainer.putString("storeType", StoreType.S3.name());
        newContainer.putString("volumeName",name);

        if(context.containsParameter("volumePrefix"))
        {
          newContainer.putString("volumePrefix",context.getParameter("volumePrefix"));
        }

        if(context.containsParameter("serverPrefix"))
        {
          newContainer.putString("volumePrefix",context.getParameter("serverPrefix"));
        }

        if(context.containsParameter("bucketConfigurationId"))
        {
          newContainer.putString("bucketConfigurationId",context.getParameter("bucketConfigurationId"));
        }

        if(context.containsParameter("useInfrequentAccess"))
        {
          newContainer.putBoolean("useInfrequentAccess",context.getBoolean("useInfrequentAccess"));
        }

        if(context.containsParameter("infrequentAccessThreshold"))
        {
          // A non-numeric threshold makes Long.parseLong throw NumberFormatException, which
          // escapes the handler.
          newContainer.putLong("infrequentAccessThreshold",Long.parseLong(context.getParameter("infrequentAccessThreshold")));
        }

        if(context.containsParameter("centralized"))
        {
          newContainer.putBoolean("centralized",context.getBoolean("centralized"));
        }

        // Removing from the S3 list before adding to the general list keeps the volume from being
        // matched in both lists on the next request.
        mServerConfig.removeElement(mLocalServer, mAttributeList.s3Stores, storeDescriptor);
        mServerConfig.addElement(mLocalServer,mAttributeList.stores,newContainer);

        // Registration replaces the store for this volume id with one built from the migrated
        // container, so the running store matches the saved config.
        mStoreManager.register(
          mCacheableStoreBuilderFactory.create(new NewS3StoreDescriptor(newContainer)),
          volumeId
        );

        return buildOKResponse(currentVolumeName);
      }
    }

    for(StoreDescriptor storeDescriptor: mServerConfig.getStores(mLocalServer))
    {
      // Matches only on volume name, not on store type; the first matching entry is the one
      // edited.
      if(storeDescriptor.getVolumeName().equals(currentVolumeName))
      {
        Container newContainer = null;
        try
        {
          newContainer = ZEUtils.buildContainer(storeDescriptor.getContainer().toJsonString());
          newContainer.putString("volumeName",name);

          if(context.containsParameter("volumePrefix"))
          {
            newContainer.putString("volumePrefix",context.getParameter("volumePrefix"));
          }

          if(context.containsParameter("serverPrefix"))
          {
            newContainer.putString("volumePrefix",context.getParameter("serverPrefix"));
          }

          if(context.containsParameter("bucketConfigurationId"))
          {
            newContainer.putString("bucketConfigurationId",context.getParameter("bucketConfigurationId"));
          }

          if(context.containsParameter("useInfrequentAccess"))
          {
            newContainer.putBoolean("useInfrequentAccess",context.getBoolean("useInfrequentAccess"));
          }

          if(context.containsParameter("infrequentAccessThreshold"))
          {
            newContainer.putLong("infrequentAccessThreshold",Long.parseLong(context.getParameter("infrequentAccessThreshold")));
          }

          if(context.containsParameter("useIntelligentTiering"))
          {
            newContainer.putBoolean("useIntelligentTiering",context.getBoolean("useIntelligentTiering"));
          }

          if(context.containsParameter("centralized"))
          {
            newContainer.putBoolean("centralized",context.getBoolean("centralized"));
          }

          StoreDescriptor newStoreDescriptor = new NewS3StoreDescriptor(newContainer);

          // Config is rewritten only when the descriptor actually changed, but the store is always
          // re-registered.
          if(!storeDescriptor.equals(newStoreDescriptor))
          {
            mServerConfig.editElement(mLocalServer,mAttributeList.stores, storeDescriptor.getContainer(),newStoreDescriptor.getContainer());
          }
          mStoreManager.register(
            mCacheableStoreBuilderFactory.create(newStoreDescriptor),
            volumeId
          );

          return buildOKResponse(currentVolumeName);
        }
        catch (JSONException e)
        {
          ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
        }
      }
    }

    throw new UnableToFindVolumeError("volumeName");
  }

  /**
   * Copies the stored container, overlays only the OpenIO fields present in the request, saves it
   * if it differs, and re-registers the store.
   */
  private ZEPAPIResponse updateOpenIOVolume(final String volumeId, final String currentVolumeName, final String name, final ZEPAPIContext context, final StoreType type) throws ZxError, JSONException
  {
    OpenIOStoreDescriptor storeDescriptor = (OpenIOStoreDescriptor) getCurrentStoreDescriptor(currentVolumeName, type);
    Container newContainer = ZEUtils.buildContainer(storeDescriptor.getContainer().toJsonString());
    newContainer.putString("volumeName", name);

    if (context.containsParameter("url"))
    {
      newContainer.putString("url", context.getParameter("url"));
    }

    if (context.containsParameter("account"))
    {
      newContainer.putString("account", context.getParameter("account"));
    }

    if (context.containsParameter("namespace"))
    {
      newContainer.putString("namespace", context.getParameter("namespace"));
    }

    if (context.containsParameter("proxyPort"))
    {
      // Ports are parsed as int and stored as long; a non-numeric value throws
      // NumberFormatException.
      newContainer.putLong("proxyPort", Integer.parseInt(context.getParameter("proxyPort")));
    }

    if (context.containsParameter("accountPort"))
    {
      newContainer.putLong("accountPort", Integer.parseInt(context.getParameter("accountPort")));
    }

    // Compared against the stored container, so a request that changes nothing leaves config
    // untouched while the store is still re-registered.
    if (!storeDescriptor.getContainer().equals(newContainer))
    {
      mServerConfig.editElement(mLocalServer, mAttributeList.stores, storeDescriptor.getContainer(), newContainer);
    }

    mStoreManager.register(
      mCacheableStoreBuilderFactory.create(
        OpenIOStoreDescriptor.fromContainer(newContainer)
      ),
      volumeId
    );

    return buildOKResponse(currentVolumeName);
  }

  /**
   * Same copy, overlay, save-if-changed and register flow as the OpenIO update, applied to the
   * Swift connection, credential, proxy and endpoint fields.
   */
  private ZEPAPIResponse updateSwiftVolume(final String volumeId, final String currentVolumeName, final String name, final ZEPAPIContext context, final StoreType type) throws ZxError, JSONException
  {
    SwiftStoreDescriptor storeDescriptor = (SwiftStoreDescriptor) getCurrentStoreDescriptor(currentVolumeName, type);
    Container newContainer = ZEUtils.buildContainer(storeDescriptor.getContainer().toJsonString());
    newContainer.putString("volumeName", name);

    if (context.containsParameter("authenticationMethod"))
    {
      newContainer.putString("authenticationMethod", context.getParameter("authenticationMethod"));
    }

    if (context.containsParameter("url"))
    {
      newContainer.putString("url", context.getParameter("url"));
    }

    if (context.containsParameter("username"))
    {
      newContainer.putString("username", context.getParameter("username"));
    }

    if (context.containsParameter("password"))
    {
      newContainer.putString("password", context.getParameter("password"));
    }

    if (context.containsParameter("maxDeleteObjectsCount"))
    {
      // Parsed with Integer.parseInt, so a non-numeric value throws instead of falling back to a
      // default.
      newContainer.putLong("maxDeleteObjectsCount", Integer.parseInt(context.getParameter("maxDeleteObjectsCount")));
    }

    if (context.containsParameter("tenantId"))
    {
      newContainer.putString("tenantId", context.getParameter("tenantId"));
    }

    if (context.containsParameter("tenantName"))
    {
      newContainer.putString("tenantName", context.getParameter("tenantName"));
    }

    if (context.containsParameter("domain"))
    {
      newContainer.putString("domain", context.getParameter("domain"));
    }

    if (context.containsParameter("authenticationMethodScope"))
    {
      newContainer.putString("authenticationMethodScope", context.getParameter("authenticationMethodScope"));
    }

    if (context.containsParameter("proxyHost"))
    {
      newContainer.putString("proxyHost", context.getParameter("proxyHost"));
    }

    if (context.containsParameter("proxyPort"))
    {
      // Unlike maxDeleteObjectsCount, this reads through getInteger with a default of 0.
      newContainer.putLong("proxyPort", context.getInteger("proxyPort", 0));
    }

    if (context.containsParameter("proxyUsername"))
    {
      newContainer.putString("proxyUsername", context.getParameter("proxyUsername"));
    }

    if (context.containsParameter("proxyPassword"))
    {
      newContainer.putString("proxyPassword", context.getParameter("proxyPassword"));
    }

    if (context.containsParameter("publicHost"))
    {
      newContainer.putString("publicHost", context.getParameter("publicHost"));
    }

    if (context.containsParameter("privateHost"))
    {
      newContainer.putString("privateHost", context.getParameter("privateHost"));
    }

    if (context.containsParameter("region"))
    {
      newContainer.putString("region", context.getParameter("region"));
    }


    if (!storeDescriptor.getContainer().equals(newContainer))
    {
      mServerConfig.editElement(mLocalServer, mAttributeList.stores, storeDescriptor.getContainer(), newContainer);
    }

    mStoreManager.register(
      mCacheableStoreBuilderFactory.create(
        SwiftStoreDescriptor.fromContainer(newContainer)
      ),
      volumeId
    );

    return buildOKResponse(currentVolumeName);
  }

  /**
   * Handles every S3-compatible provider type through one container layout; the type is passed
   * through to fromContainer so the rebuilt descriptor keeps the specific provider.
   */
  private ZEPAPIResponse updateS3CompatibleVolume(final String volumeId, final String currentVolumeName, final String name, final ZEPAPIContext context, final StoreType type) throws ZxError, JSONException
  {
    S3CompatibleStoreDescriptor storeDescriptor = (S3CompatibleStoreDescriptor) getCurrentStoreDescriptor(currentVolumeName,type);
    Container newContainer = ZEUtils.buildContainer(storeDescriptor.getContainer().toJsonString());

    newContainer.putString("volumeName", name);

    if (context.containsParameter("volumePrefix"))
    {
      newContainer.putString("volumePrefix", context.getParameter("volumePrefix"));
    }

    if (context.containsParameter("serverPrefix"))
    {
      // Written after volumePrefix, so serverPrefix wins when both are sent.
      newContainer.putString("volumePrefix", context.getParameter("serverPrefix"));
    }

    if (context.containsParameter("bucketConfigurationId"))
    {
      newContainer.putString("bucketConfigurationId", context.getParameter("bucketConfigurationId"));
    }

    if (context.containsParameter("useInfrequentAccess"))
    {
      newContainer.putBoolean("useInfrequentAccess", context.getBoolean("useInfrequentAccess"));
    }

    if (context.containsParameter("infrequentAccessThreshold"))
    {
      newContainer.putLong("infrequentAccessThreshold", Long.parseLong(context.getParameter("infrequentAccessThreshold")));
    }

    if (!storeDescriptor.getContainer().equals(newContainer))
    {
      mServerConfig.editElement(mLocalServer, mAttributeList.stores, storeDescriptor.getContainer(), newContainer);
    }

    mStoreManager.register(
      mCacheableStoreBuilderFactory.create(
        S3CompatibleStoreDescriptor.fromContainer(newContainer, type)
      ),
      volumeId
    );

    return buildOKResponse(currentVolumeName);
  }

  /**
   * Returns the first stored descriptor whose volume name and type both match; callers cast the
   * result to their own descriptor class. With no match it throws the not-found error for the
   * volume name.
   */
  private StoreDescriptor getCurrentStoreDescriptor(final String volumeName, final StoreType type) throws ZxError
  {
    for (StoreDescriptor storeDescriptor : mServerConfig.getStores(mLocalServer))
    {
      if (storeDescriptor.getVolumeName().equals(volumeName) && storeDescriptor.getType().equals(type))
      {
        return storeDescriptor;
      }
    }
    throw new UnableToFindVolumeError(volumeName);
  }

  /**
   * This endpoint is refused unless its module is enabled.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  /**
   * Builds the success response used by every remote branch, with the volume name in single
   * quotes.
   */
  private ZEPAPIResponse buildOKResponse(String volumeName)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", new JSONObject().put("message", "Volume '" + volumeName + "' updated."));
    return resp.setOk();
  }
}
