/*
 * Serves a request that either creates a mail storage volume or registers an existing centralized
 * store on this server. handle first diverts "addCentralizedVolume" requests, then maps the
 * textual volume type to a numeric code, picks a store type and dispatches to a creator for that
 * store. Local volumes go straight to the volume utilities. Swift and OpenIO creators fill a
 * configuration container, create the volume, save the container in the local server's store list
 * and register a cached store under the new volume id. S3 and S3-compatible kinds share one path
 * that first reuses or saves a bucket configuration, and every successful creation ends in
 * buildOKResponse.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToCreateVolumeError;
import com.jalretia.lib.Error.UnableToFindServerError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.lib.vfs.VolumeUtils;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManager;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class DoCreateVolumeHandler extends ZEPAPIHandler {

  /**
   * Maps request volume-type names to the numeric codes passed to the volume layer: primary 1,
   * secondary 2, index 10. Lookup is exact and case-sensitive, so "Primary" is rejected.
   */
  private static final HashMap<String, Short> sVolumeTypeMap = new HashMap<String, Short>();

  private final VolumeManager mVolumeManager;
  private final Provisioning mProvisioning;
  private final BucketManagementUtils mBucketManagementUtils;
  private final ServerConfig mServerConfig;
  /**
   * Swift and OpenIO store entries are written into this server's configuration.
   */
  private final Server mLocalServer;
  private final StoreManager mStoreManager;
  private final CacheableStoreBuilderFactory mCacheableStoreBuilderFactory;
  private final AttributeList mAttributeList;
  private final ZxLinkStreamProvider zxLinkStreamProvider;
  private final VolumeManagementUtils volumeManagementUtils;
  private final VolumeUtils volumeUtils;


  static {
    sVolumeTypeMap.put("primary", Short.valueOf("1"));
    sVolumeTypeMap.put("secondary", Short.valueOf("2"));
    sVolumeTypeMap.put("index", Short.valueOf("10"));
  }

  @Inject
  public DoCreateVolumeHandler(VolumeManager volumeManager, Provisioning provisioning, ConfigProvider configProvider,
    StoreManager storeManager, CacheableStoreBuilderFactory cacheableStoreBuilderFactory,
    AttributeList attributeList, BucketManagementUtils bucketManagementUtils,
    ZxLinkStreamProvider zxLinkStreamProvider, VolumeManagementUtils volumeManagementUtils,
    VolumeUtils volumeUtils
  ) {
    mVolumeManager = volumeManager;
    mProvisioning = provisioning;
    mBucketManagementUtils = bucketManagementUtils;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
    this.volumeManagementUtils = volumeManagementUtils;
    this.volumeUtils = volumeUtils;
    mLocalServer = mProvisioning.getLocalServer();
    mStoreManager = storeManager;
    mCacheableStoreBuilderFactory = cacheableStoreBuilderFactory;
    mServerConfig = configProvider.getServerConfig();
    mAttributeList = attributeList;
  }

  /**
   * Returns the code only for an exact key of sVolumeTypeMap; any other string throws
   * InvalidVolumeTypeError, e.g. "index" gives 10 while "Index" throws.
   */
  private short getVolumeTypeFromString(String volumeTypeString) throws InvalidVolumeTypeError
  {
    if (sVolumeTypeMap.containsKey(volumeTypeString)) {
      return sVolumeTypeMap.get(volumeTypeString).shortValue();
    } else {
      throw new InvalidVolumeTypeError();
    }
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // Centralized registration skips the name and type checks below; an empty volumeType makes the
    // type be fetched from the target server instead.
    if (context.getParameter("request", "").equalsIgnoreCase("addCentralizedVolume")) {
      return addCentralizedVolume(context.getParameter("serverName"), context.getParameter("volumeName"), context.getParameter("volumeType", ""));
    }
    String volumeName = context.getParameter("volumeName");
    // A name made only of spaces counts as missing.
    if (volumeName.trim().isEmpty()) {
      throw new KeyNotFoundError("volumeName");
    }
    short volumeType;
    // An unknown type comes back as an encoded error response rather than a thrown error, unlike
    // the missing-name case above.
    try {
      volumeType = getVolumeTypeFromString(context.getParameter("volumeType"));
    } catch (InvalidVolumeTypeError e) {
      ZELog.powerstore.err(e.getMessage());
      return encodeError(e);
    }

    // Without storeType the request takes the local path, the same one used for storeType LOCAL.
    if (context.getParameter("storeType", null) == null)
    {
      return legacyCreateVolume(context, volumeType);
    }
    StoreType type = StoreType.fromString(context.getParameter("storeType"));
    // 10 is the index volume type
    if ((volumeType == 10) && !StoreType.LOCAL.equals(type)) {
      throw new UnsupportedOperationException(type + " store cannot be index.");
    }
    if (type != StoreType.LOCAL) {
      boolean isCentralized = context.getBoolean("centralized", false);
      boolean isBloblessEnabled = mServerConfig.bloblessMode(mProvisioning.getLocalServer());
      // When blob-less mode is on for the local server, remote volumes must be centralized;
      // centralized defaults to false, so a request that omits it is refused.
      if (!isCentralized && isBloblessEnabled) {
        throw new UnableToCreateVolumeError("Cannot create a un-centralized volume with blob-less backup enabled");
      }
      // An S3 request with neither a region nor a saved bucket configuration is treated as a
      // custom S3-compatible endpoint instead.
      if (type == StoreType.S3 && !context.containsParameter("region") && !context.containsParameter("bucketConfigurationId")) {
        type = StoreType.CUSTOM_S3;
      }
    }
    switch (type) {
      case LOCAL:
        return legacyCreateVolume(context, volumeType);
      case S3:
        // Every remote kind passes checkRemoteStoresSupported for the volume type before anything
        // is created.
        mBucketManagementUtils.checkRemoteStoresSupported(volumeType);
        return createS3Volume(context, volumeType);
      case OPENIO:
        mBucketManagementUtils.checkRemoteStoresSupported(volumeType);
        return createOpenOioVolume(context, volumeType);
      case SWIFT:
        mBucketManagementUtils.checkRemoteStoresSupported(volumeType);
        return createSwiftVolume(context, volumeType);
      case SCALITY_S3:
      case EMC:
      case CLOUDIAN:
      case CEPH:
      case YANDEX:
      case ALIBABA:
      case CUSTOM_S3:
      // These kinds share one creator; the concrete type is carried through to credential building
      // and volume creation.
      case MINIO:
        mBucketManagementUtils.checkRemoteStoresSupported(volumeType);
        return createS3CompatibleVolume(context, type, volumeType);
      case SPROXYD:
        mBucketManagementUtils.checkRemoteStoresSupported(volumeType);
        return createSproxydVolume(context, volumeType);
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Scans the stores configured on the named server for one whose volume name matches exactly and
   * which is centralized, and registers the first match locally. A store with the right name that
   * is not centralized is skipped, so the method then ends with UnableToFindVolumeError.
   */
  private ZEPAPIResponse addCentralizedVolume(String host, String volumeName, String volumeType) throws ZxError {
    Server server = mProvisioning.getServerByName(host);
    if (server == null) {
      throw new UnableToFindServerError(host);
    }
    Collection<StoreDescriptor> stores = mServerConfig.getStores(server);
    for (StoreDescriptor storeDescriptor : stores) {
      short volume;
      if (storeDescriptor.getVolumeName().equals(volumeName) && storeDescriptor.isCentralized()) {
        // With no type in the request the remote server is asked; a malformed reply is reported as
        // UnableToFindVolumeError.
        if (StringUtils.isBlank(volumeType)) {
          try {
            volume = getVolumeTypeFromServer(host, volumeName);
          } catch (JSONException e) {
            ZELog.powerstore.warn("Unable to read volume parameters.");
            throw new UnableToFindVolumeError(volumeName);
          }
        } else {
          volume = getVolumeTypeFromString(volumeType);
        }
        return registerCentralizedStore(storeDescriptor, volume);
      }
    }
    throw new UnableToFindVolumeError(volumeName);
  }

  /**
   * Asks the remote server over a link stream for its volumes and returns the type code of the
   * first primary or secondary entry named volumeName. It sends a header-only request (module
   * ZxPowerstore, action getAllVolumes) and reads one reply packet. The finally block hands the
   * stream back to the provider on every path, including errors.
   */
  private short getVolumeTypeFromServer(String host, String volumeName) throws ZxError, JSONException {
    JSONObject request = new JSONObject();
    request.put("module", "ZxPowerstore");
    request.put("action", "getAllVolumes");
    request.put("zxlink", "false");
    ZELinkStream stream = zxLinkStreamProvider.getStreamTo(host);
    try {
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      // No reply packet means the server could not be reached; the stream is closed before the
      // failure is reported.
      if (!stream.readPacket()) {
        ZELog.powerstore.info(String.format("Unable to read volumes from %s", host));
        stream.close();
        throw new UnableToConnectToServerError(host);
      }
      // A reply without ok set to true is turned into an exception built from the remote payload.
      if (!stream.getJSON().optBoolean("ok", false)) {
        throw ZEUtils.buildRemoteException(stream.getJSON(), host);
      }
      JSONObject response = stream.getJSON().getJSONObject("response");
      JSONArray primaries = response.getJSONArray("primaries");
      JSONArray secondaries = response.getJSONArray("secondaries");
      if (Objects.nonNull(primaries) && Objects.nonNull(secondaries)) {
        // Primaries are searched before secondaries, so a name present in both takes the primary
        // entry's type.
        String volumeType = Stream.concat(primaries.stream(), secondaries.stream())
          .filter(volume -> volumeName.equals(((JSONObject) volume).getString("name")))
          .map(volume -> ((JSONObject) volume).getString("volumeType"))
          .findFirst()
          .orElseThrow(() -> new UnableToFindVolumeError(volumeName));
        // The remote type string goes through the same table as request input, so an unrecognised
        // remote value raises InvalidVolumeTypeError.
        return getVolumeTypeFromString(volumeType);
      }
    } finally {
      zxLinkStreamProvider.pushStream(stream, host);
    }
    // Reached only when the primaries or secondaries array is null.
    throw new InvalidVolumeTypeError();
  }

  private ZEPAPIResponse registerCentralizedStore(StoreDescriptor storeDescriptor, short volumeType)
    throws ZxError
  {
    volumeManagementUtils.registerCentralizedStore(storeDescriptor, volumeType, false);
    return ZEPAPIResponse.ok();
  }

  private ZEPAPIResponse createSproxydVolume(ZEPAPIContext context, short volumeType) throws ZxError {
    // The descriptor is built from all of the original request parameters rather than from chosen
    // fields.
    GenericStoreDescriptor descriptor =
      GenericStoreDescriptor.fromContainer(ZEUtils.buildContainer(context.getOriginalParameters()));
    volumeManagementUtils.createSproxydVolume(descriptor, context.getBoolean("isCurrent", false), volumeType);
    return buildOKResponse(new ZEPAPIResponse(), descriptor.getVolumeName());
  }

  /**
   * Optional Swift settings are copied only when present in the request, so absent keys stay out
   * of the saved configuration instead of being stored empty.
   */
  private ZEPAPIResponse createSwiftVolume(ZEPAPIContext context, short volumeType) throws ZxError {
    ZEPAPIResponse response = new ZEPAPIResponse();
    Container container = new ContainerImpl();
    container.putString("storeType", StoreType.SWIFT.name());
    container.putString("url", context.getParameter("url"));
    if (context.containsParameter("authenticationMethod")) {
      container.putString("authenticationMethod", context.getParameter("authenticationMethod"));
    }
    if (context.containsParameter("tenantId")) {
      container.putString("tenantId", context.getParameter("tenantId"));
    }
    if (context.containsParameter("tenantName")) {
      container.putString("tenantName", context.getParameter("tenantName"));
    }
    if (context.containsParameter("domain")) {
      container.putString("domain", context.getParameter("domain"));
    }
    if (context.containsParameter("authenticationMethodScope")) {
      container.putString("authenticationMethodScope", context.getParameter("authenticationMethodScope"));
    }
    if (context.containsParameter("proxyHost")) {
      container.putString("proxyHost", context.getParameter("proxyHost"));
    }
    if (context.containsParameter("proxyPort")) {
      // The port is read as an integer and stored as a long.
      container.putLong("proxyPort", context.getInteger("proxyPort", 0));
    }
    if (context.containsParameter("proxyUsername")) {
      container.putString("proxyUsername", context.getParameter("proxyUsername"));
    }
    if (context.containsParameter("proxyPassword")) {
      container.putString("proxyPassword", context.getParameter("proxyPassword"));
    }
    if (context.containsParameter("publicHost")) {
      container.putString("publicHost", context.getParameter("publicHost"));
    }
    if (context.containsParameter("privateHost")) {
      container.putString("privateHost", context.getParameter("privateHost"));
    }
    if (context.containsParameter("region")) {
      container.putString("region", context.getParameter("region"));
    }
    container.putString("username", context.getParameter("username"));
    container.putString("password", context.getParameter("password"));
    // Defaults to 500 when the request gives none.
    container.putLong("maxDeleteObjectsCount", context.getInteger("maxDeleteObjectsCount", 500));
    String volumeName = context.getParameter("volumeName");
    container.putString("volumeName", volumeName);
    container.putBoolean("centralized", context.getBoolean("centralized", false));
    // The path is the store type, a hyphen and a fresh random UUID, so repeated requests never
    // share a path; by the argument order used in legacyCreateVolume, the volume is created
    // compressed with a threshold of 0.
    String volumeId = volumeManagementUtils.createVolume(StoreType.SWIFT,
      container.getString("volumeName"),
      "/" + StoreType.SWIFT + "-" + UUID.randomUUID(),
      volumeType,
      true,
      0L,
      context.getBoolean("isCurrent", false));
    // The id is added before the container is saved and before the descriptor is built from it, so
    // both see the new volume id.
    container.putString("volumeId", volumeId);
    // The configuration entry is saved first, then the cached store is registered under the same
    // id as the volume.
    mServerConfig.addElement(mLocalServer, mAttributeList.stores, container);
    mStoreManager.register(mCacheableStoreBuilderFactory.create(SwiftStoreDescriptor.fromContainer(container)), volumeId);
    return buildOKResponse(response, volumeName);
  }

  private ZEPAPIResponse createOpenOioVolume(ZEPAPIContext context, short volumeType) throws ZxError {
    ZEPAPIResponse response = new ZEPAPIResponse();
    Container container = new ContainerImpl();
    container.putString("storeType", StoreType.OPENIO.name());
    container.putString("url", context.getParameter("url"));
    container.putString("namespace", context.getParameter("namespace"));
    container.putString("account", context.getParameter("account"));
    // Ports default to 6006 for the proxy and 6009 for the account service.
    container.putLong("proxyPort", context.getInteger("proxyPort", 6006));
    container.putLong("accountPort", context.getInteger("accountPort", 6009));
    String volumeName = context.getParameter("volumeName");
    container.putString("volumeName", volumeName);
    container.putBoolean("centralized", context.getBoolean("centralized", false));
    // ecd is stored only when non-empty, so an empty value leaves the key out entirely.
    String ecd = context.getParameter("ecd", "");
    if (!ecd.isEmpty()) {
      container.putString("ecd", ecd);
    }
    String volumeId = volumeManagementUtils.createVolume(
      StoreType.OPENIO,
      container.getString("volumeName"),
      "/" + StoreType.OPENIO + "-" + UUID.randomUUID(),
      volumeType,
      true,
      0L,
      context.getBoolean("isCurrent", false));
    container.putString("volumeId", volumeId);
    mServerConfig.addElement(mLocalServer, mAttributeList.stores, container);
    mStoreManager.register(mCacheableStoreBuilderFactory.create(OpenIOStoreDescriptor.fromContainer(container)), volumeId);
    return buildOKResponse(response, volumeName);
  }

  private ZEPAPIResponse createS3CompatibleVolume(ZEPAPIContext context, StoreType storeType, short volumeType) throws ZxError {
    return createS3OrS3CompatibleVolume(context, volumeType, storeType, false, S3CompatibleStoreDescriptor::fromContainer);
  }

  private ZEPAPIResponse createS3Volume(ZEPAPIContext context, short volumeType) throws ZxError {
    // Only plain S3 honours useIntelligentTiering, and its provider builds a NewS3StoreDescriptor
    // from the container alone, ignoring the second argument.
    return createS3OrS3CompatibleVolume(context, volumeType, StoreType.S3, context.getBoolean("useIntelligentTiering", false), (c, __) -> new NewS3StoreDescriptor(c));
  }

  private ZEPAPIResponse createS3OrS3CompatibleVolume(ZEPAPIContext context, short volumeType,
      StoreType storeType, boolean intelligentTiering, VolumeManagementUtils.S3StoreDescriptorProvider provider) throws ZxError {
    ZEPAPIResponse response = new ZEPAPIResponse();
    String uuid;
    // A given bucket configuration id is reused through its stored credentials; otherwise
    // credentials built from the request are saved as a new configuration and its uuid is used.
    if (context.containsParameter("bucketConfigurationId")) {
      uuid = mBucketManagementUtils.retrieveCredentialsFromUUID(context.getParameter("bucketConfigurationId")).getUuid();
    } else {
      uuid = mBucketManagementUtils.addConfiguration(mBucketManagementUtils.buildS3Credentials(context, storeType));
    }
    String volumeName = context.getParameter("volumeName");
    // volumePrefix wins when present; serverPrefix is read only in its absence, and an empty
    // string is used when neither is given.
    volumeManagementUtils.createS3CompatibleVolume(uuid, storeType, volumeName,
      context.containsParameter("volumePrefix") ? context.getParameter("volumePrefix", "") : context.getParameter("serverPrefix", ""),
      context.getBoolean("useInfrequentAccess", false), context.getLong("infrequentAccessThreshold", NewS3StoreDescriptor.DEFAULT_INFREQUENT_ACCESS_THRESHOLD),
      intelligentTiering, context.getBoolean("isCurrent", false), context.getBoolean("centralized", false), volumeType, provider);
    return buildOKResponse(response, volumeName);
  }

  private ZEPAPIResponse legacyCreateVolume(ZEPAPIContext context, short volumeType) throws ZxError
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      String volumeName = context.getParameter("volumeName");
      String volumePath = context.getParameter("volumePath");
      // Only the exact string "true" enables compression; "TRUE" or "yes" leave it off.
      boolean volumeCompressed = context.getParameter("volumeCompressed", "false").equals("true");
      // Threshold defaults to 4096 when absent.
      long volumeThreshold = Long.parseLong(context.getParameter("volumeThreshold", "4096"));
      // The local path reads volumeCurrent, while the remote creators read isCurrent.
      boolean volumeCurrent = context.getBoolean("volumeCurrent", false);

      ZELog.powerstore.info("Creating new volume " + volumeName + "...");
      volumeManagementUtils.createVolume(StoreType.LOCAL, volumeName, volumePath,
        volumeType, volumeCompressed, volumeThreshold, volumeCurrent);
      return buildOKResponse(resp, volumeName);
    } catch (ZimbraException ex) {
      ZELog.powerstore.err(new UnableToCreateVolumeError(ZEUtils.exceptionToString(ex)).getMessage());
      return encodeError(new UnableToCreateVolumeError(ex.getMessage()));
    }
  }

  @Override
  public boolean needsModuleEnabled() { return true; }

  /**
   * Logs, puts {"message": "Volume '<name>' created."} under "response", marks the same response
   * object ok and returns it.
   */
  private ZEPAPIResponse buildOKResponse(ZEPAPIResponse response, String volumeName) {
    ZELog.powerstore.info("Volume '" + volumeName + "' is been created.");
    response.json().put("response", new JSONObject().put("message", "Volume '" + volumeName + "' created."));
    return response.setOk();
  }
}
