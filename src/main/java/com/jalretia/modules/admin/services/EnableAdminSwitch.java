/*
 * Switch condition that decides whether the admin module may be turned on. Turning off is always
 * allowed. Turning on is refused only for network-edition installs: on 8.8 and later it follows a
 * local-server attribute, and below 8.6.0 it always fails with an explanatory notification. All
 * other cases, including network edition 8.6 to 8.7 and every non-network install, are allowed.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.utils.PackageVendor;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class EnableAdminSwitch implements SwitchCondition
{
  private final PackageVendor mPackageVendor;
  private final ZimbraVersion mZimbraVersion;
  private final Provisioning mProvisioning;

  @Inject
  public EnableAdminSwitch(
    PackageVendor packageVendor,
    ZimbraVersion zimbraVersion,
    Provisioning provisioning
  )
  {
    mPackageVendor = packageVendor;
    mZimbraVersion = zimbraVersion;
    mProvisioning = provisioning;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    if(mPackageVendor.isNetworkEdition())
    {
      // For 8.8+, the attribute defaults to "TRUE" when unset. parseBoolean ignores case, so
      // "true" or "TRUE" enables the module and any other value such as "FALSE" blocks it.
      if (mZimbraVersion.isAtLeast(8, 8))
      {
        return Boolean.parseBoolean(
          mProvisioning.getLocalServer()
              .getAttr(
                ProvisioningImp.A_zimbraNetworkAdminNGEnabled,
                "TRUE"
              )
        );
      } else if (mZimbraVersion.lessThan(8, 6, 0))
      {
        conditionNotification.setNotificationMessage(
          "The JalreTia Admin module is not compatible with this version of "
            + "Zimbra Network Edition: please see http://docs.example"
            + "/wiki/admin-network-edition for "
            + "more informations about using JalreTia Suite and Zimbra Network "
            + "Edition"
        );
        return false;
      }
    }
    return true;
  }
}
