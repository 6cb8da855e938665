package com.jalretia.modules.drive;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.Optional;
import com.jalretia.modules.core.ApiVersionUtils;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.versions.ServiceApiVersionRange;
import com.jalretia.modules.core.versioning.APIService;
import com.jalretia.modules.drive.exceptions.DriveAccountInMaintenanceError;

import javax.mail.Part;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;
import org.openzal.zal.Provisioning;

/**
 * Checks and helpers shared by the drive operations and services.
 */
public class DriveUtils
{
  /**
   * The lowest drive API version this server still speaks.
   */
  public static final int MIN_DRIVE_API_VERSION = 7;

  /**
   * Drive refuses to work on the nodes of an account while the account is in maintenance.
   */
  public static void isAccountInMaintenanceMode(Account account)
    throws DriveAccountInMaintenanceError
  {
    if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(account.getAccountStatusAsString()))
    {
      throw new DriveAccountInMaintenanceError();
    }
  }

  /**
   * The range of drive API versions that every server of the cluster speaks.
   */
  public static ServiceApiVersionRange assertDriveApiVersion(
    Provisioning provisioning,
    ApiVersionService apiVersionService
  )
  {
    return ApiVersionUtils.assertApiVersion(APIService.DRIVE, provisioning, apiVersionService, MIN_DRIVE_API_VERSION);
  }

  /**
   * The file name of a message part: the name the part carries, else one made of the message id
   * and the part id. Empty when the part can not be read.
   */
  public static Optional<String> composeAttachmentName(Message message, int messageId, String mimePartId)
  {
    try
    {
      Part part = Mime.getMimePart(message.getMimeMessage(), mimePartId);
      if (part == null)
      {
        return Optional.empty();
      }
      String fileName = ZEUtils.getFileName(part);
      if (fileName != null && !fileName.trim().isEmpty())
      {
        return Optional.of(fileName.trim());
      }
      return Optional.of("attachment-" + messageId + "-" + mimePartId);
    }
    catch (Exception e)
    {
      return Optional.empty();
    }
  }
}
