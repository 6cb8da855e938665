/*
 * Internal request handler that creates a sproxyd volume from request parameters. It builds a
 * generic store descriptor from the store configuration id, name, prefix, current flag and
 * centralized flag. It then asks VolumeManagementUtils to create the volume with that descriptor,
 * the current flag and the volume type. It returns a plain ok, or a failure carrying the exception
 * text.
 */
package com.jalretia.modules.sproxyd.papi.volume;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.papi.VolumeManagementUtils;

import javax.inject.Inject;

public class InternalInitVolumeHandler extends ZEPAPIHandler {

  /**
   * Request parameter keys read by handle, plus ERROR as the key for the failure text.
   */
  public static final String REQUEST                   = "internalInitVolume";
  public static final String ERROR                     = "error";
  public static final String VOLUME_NAME               = "volumeName";
  public static final String STORE_CONFIGURATION_ID    = "storeConfigurationId";
  public static final String VOLUME_PREFIX             = "volumePrefix";
  public static final String IS_CURRENT                = "isCurrent";
  public static final String CENTRALIZED               = "centralized";
  public static final String VOLUME_TYPE               = "volumeType";
  public static final String STORE_TYPE                = "storeType";
  public static final String BUCKET_NAME               = "bucket_name";

  private final VolumeManagementUtils volumeManagementUtils;

  @Inject public InternalInitVolumeHandler(
    VolumeManagementUtils volumeManagementUtils
  ) {
    this.volumeManagementUtils = volumeManagementUtils;
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  @Override public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    try {
      String storeConfigurationId = context.getParameter(STORE_CONFIGURATION_ID);
      boolean isCentralized = context.getBoolean(CENTRALIZED, true);
      String volumeName = context.getParameter(VOLUME_NAME);
      String volumePrefix = context.getParameter(VOLUME_PREFIX);
      boolean isCurrent = context.getBoolean(IS_CURRENT, true);
      // Defaults to 1, the code InitOrApplyVolumeHandler uses for "primary"; the cast narrows the
      // integer to short.
      short volumeType = (short) context.getInteger(VOLUME_TYPE, 1);

      // isCurrent goes both into the descriptor and to createSproxydVolume directly, so both
      // places see the same value.
      volumeManagementUtils.createSproxydVolume(
        GenericStoreDescriptor.fromContainer(
          volumeManagementUtils.createGenericContainerDescriptor(
            storeConfigurationId,
            StoreType.SPROXYD,
            volumeName,
            volumePrefix,
            isCurrent,
            isCentralized
          )
        ),
        isCurrent,
        volumeType
      );

      return ZEPAPIResponse.ok();
    } catch (Exception e) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(ERROR, ZEUtils.exceptionToString(e));
      return ZEPAPIResponse.fail(
        jsonObject
      );
    }
  }
}
