/*
 * Writes who triggered the operation and the build and platform versions. A scheduled-operation
 * line is written for Cron origin, otherwise the requester address. Then come the product version
 * and commit, the ZAL version and commit, and the full ZimbraVersion string with an optional
 * marker.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.lib.ZimbraVersion;

public class GenericOperationInfoNotificationPart implements BodyNotificationPart
{

  private final OperationInfo mOperationInfo;
  private final PackageVendor mPackageVendor;

  public GenericOperationInfoNotificationPart(OperationInfo operationInfo)
  {
    this.mOperationInfo = operationInfo;
    this.mPackageVendor = PackageVendor.sInstance;
  }

  @Override
  public void appendText(StringBuilder text, SeverityLevel severityLevel)
  {
    // An exact, case-sensitive match on Cron; any other origin is reported as a request by an
    // address.
    if (mOperationInfo.getOrigin().equals("Cron")) {
      text.append("Scheduled operation").append("\n\n");
    } else {
      text.append("Operation requested by: ")
          .append(mOperationInfo.getRequesterAddress())
          .append("\n\n");
    }

    String product = mPackageVendor.getCommercialName();

    text.append(product).append(" Version: ").append(JalretiaVersion.current.toString()).append("\n")
        .append(product).append(" commit: ").append("33625e1289577c00c11d678ee53a468c77326812").append("\n");
    text.append("ZAL Version: ").append(ZalVersion.current.toString()).append("\n")
        .append("ZAL commit: ").append(ZalBuildInfo.COMMIT).append("\n");
    text.append("Zimbra version: ").append(ZimbraVersion.FULL_VERSION);

    // The marker is appended right after the version with no space. It appears only when the
    // version string contains NETWORK and ZEConfig.isNetwork() is false.
    if (ZimbraVersion.FULL_VERSION.contains("NETWORK")) {
      if (!ZEConfig.isNetwork()) {
        text.append("(OSE patched)");
      }
    }

    text.append("\n\n");

  }

}
