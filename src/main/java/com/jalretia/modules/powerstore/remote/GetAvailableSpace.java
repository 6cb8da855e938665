/*
 * Link request handler for "GetAvailableSpace" that reports the usable free space on the primary
 * store. It reads the primary store's volume id, gets that volume's VFS through the store accessor
 * provider, and subtracts the local server's configured space threshold, given in megabytes. The
 * result is clamped at zero and sent with ok=true. Any exception becomes an error response
 * instead, and the finally block writes the response header in every case.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import org.openzal.zal.PrimaryStore;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;

public class GetAvailableSpace implements ZxLinkRequestHandler
{
  public static final String NAME = "GetAvailableSpace";

  private final StoreAccessorProvider mStoreAccessorProvider;
  private final StoreManager          mStoreManager;
  private final Provisioning          mProvisioning;
  private final ServerConfig          mServerConfig;

  @Inject
  public GetAvailableSpace(
      final @CustomInstanceBinding StoreAccessorProvider storeAccessorProvider,
      StoreManager storeManager,
      Provisioning provisioning,
      final ConfigProvider configProvider
  )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    mStoreManager = storeManager;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public boolean match(String action)
  {
    // Exact, case-sensitive match on the action name.
    return action.equals(NAME);
  }

  @Override
  public void exec(
      ZELinkStream stream,
      JSONObject request
  ) throws Exception
  {
    JSONObject response = new JSONObject();
    try
    {
      PrimaryStore primaryStore = mStoreManager.getPrimaryStore();
      String volume = primaryStore.getVolumeId();

      StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume);
      long availableSpace = storeAccessor.getVfs().getAvailableSpace();
      // The threshold is configured in megabytes; for example, 100 becomes 104857600 bytes.
      long threshold = megabytesToBytes(mServerConfig.getPowerstoreSpaceThreshold(mProvisioning.getLocalServer()));

      // Never reports a negative size: 50 MB free with a 100 MB threshold yields 0, and 300 MB
      // free yields 200 MB in bytes.
      response.put("size",
          (availableSpace - threshold < 0) ? 0 : availableSpace - threshold);

      response.put("ok", true);
    } catch (Exception ex)
    {
      // Replaces the partial response, so "size" is never sent together with an error.
      response = ZEPAPIResponse.fromException(ex).json();
    } finally
    {
      // Runs on success and on failure alike, so the caller always gets a header.
      stream.writeHeader(response);
    }
  }

  private long megabytesToBytes(long size)
  {
    return size * 1024 * 1024;
  }
}
