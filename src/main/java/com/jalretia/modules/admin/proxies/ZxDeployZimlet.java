/*
 * Registers the audit proxy for DeployZimletRequest and logs the requested action through an
 * inline extractor. It keeps a ClusterServiceAccessor for later use. Its onSuccess override passes
 * that accessor and the inherited provisioning to ZxAdminUtils to set the zimlet rights again. It
 * logs a warning when that call reports failure.
 */
package com.jalretia.modules.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Logs DeployZimletRequest with its action. A deploy may replace the administrative zimlet, so
 * after it the delegated admins' rights on that zimlet are set again.
 */
@Singleton
public class ZxDeployZimlet extends AdminProxy
{
  /**
   * Set once in the constructor, after the super call, and read only by onSuccess.
   */
  private final ClusterServiceAccessor mClusterServiceAccessor;

  @Inject
  public ZxDeployZimlet(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    ConfigProvider configProvider,
    ClusterServiceAccessor clusterServiceAccessor,
    EmptyAdditionalInformationExtractor emptyAdditionalInformationExtractor
  )
  {
    super(
      provisioning,
      adminActivityLogger,
      configProvider,
      "DeployZimletRequest",
      new AdditionalInformationExtractor()
      {
        @Override
        public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
        {
          Map<String, String> info = new HashMap<String, String>();
          String action = context.getParameter("action", null);
          if (action != null)
          {
            // Only the action is recorded; a request without one adds nothing to the map.
            info.put("action", action);
          }
          return info;
        }
      },
      emptyAdditionalInformationExtractor
    );
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  @Override
  protected void onSuccess(ZimbraContext context)
  {
    // The pair's first value says whether the rights were set, and the second is the text logged
    // when it is false. A reported failure is only written to the admin log as a warning.
    ZxPair<Boolean, String> result = ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning, mClusterServiceAccessor);
    if (!result.first())
    {
      ZELog.admin.warn(result.second());
    }
  }
}
