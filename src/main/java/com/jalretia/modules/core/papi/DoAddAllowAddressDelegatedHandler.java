/*
 * Grants a right on an account, addressed by id, to a grantee given by email and type, for an
 * admin allowed to modify that account's status. The target is looked up and checked first. Then
 * the right is granted, and UnknowGranteeRemover runs on the same account target. A
 * ZimbraException from any of these steps becomes an UnableToAddDelegateAccount error response.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToAddDelegateAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.UnknowGranteeRemover;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

/**
 * Delegated Admin support on allow Delegated Sender
 */

public class DoAddAllowAddressDelegatedHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public DoAddAllowAddressDelegatedHandler(Provisioning provisioning, ACLAccessManager aclAccessManager)
  {
    mProvisioning = provisioning;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      // Absent parameters default to empty strings and are not validated here.
      String targetId = context.getParameter("targetID", "");
      String granteeEmail = context.getParameter("granteeEmail", "");
      String granteeType = context.getParameter("granteeType", "");
      String right = context.getParameter("right", "");

      final Account target = mProvisioning.getAccountById(targetId);
      // The permission check precedes the grant, so a denied caller leaves the account's rights
      // untouched.
      if (!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), target))
      {
        throw new PermissionDenied();
      }

      // Unlike the distribution-list handler, granteeType is normalised through
      // GranteeType.fromCode before use, and the grantee is resolved by name.
      mProvisioning.grantRight(TargetType.account.getCode(), Targetby.id, targetId,
          GranteeType.fromCode(granteeType).getCode(), GrantedBy.name, granteeEmail, right);

      //Don't manage emails connected with account that aren't Zimbra Account/DL/GAL Entry
      final UnknowGranteeRemover grantUnknowEntityRemover = new UnknowGranteeRemover(mProvisioning, TargetType.account, Targetby.id, targetId);
      // The cleanup runs after the grant, on the same account target.
      grantUnknowEntityRemover.removeUnknownIds();
      resp.setOk();
      return resp;
    }
    catch (ZimbraException e)
    {

      // Only the stack trace is carried over from the ZimbraException, not its message. The error
      // is logged at debug level before it is encoded.
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    // This lets delegated admins call the handler, while the per-account check in handle limits
    // what they can change.
    return true;
  }
}
