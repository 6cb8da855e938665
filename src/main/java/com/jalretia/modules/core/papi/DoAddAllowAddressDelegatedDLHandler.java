/*
 * Grants a right on a distribution list, addressed by id, to a grantee given by email and type, on
 * behalf of an admin who may access that group. After the grant, UnknowGranteeRemover runs on the
 * same list target. A ZimbraException from the lookup, the grant or the cleanup becomes an
 * UnableToAddDelegateAccount error response.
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
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

/**
 * Delegated Admin support on allow Delegated Sender
 */

public class DoAddAllowAddressDelegatedDLHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public DoAddAllowAddressDelegatedDLHandler(Provisioning provisioning, ACLAccessManager aclAccessManager)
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
      // Missing parameters become empty strings here, so nothing is rejected at this point. Any
      // rejection comes later from provisioning.
      String targetId = context.getParameter("targetID", "");
      final String granteeEmail = context.getParameter("granteeEmail", "");
      final String granteeType = context.getParameter("granteeType", "");
      final String right = context.getParameter("right", "");

      final Group targetGroup = mProvisioning.getGroupById(targetId);
      // The access check runs before the grant, so a caller without access to the group changes
      // nothing.
      if (!mAclAccessManager.canAccessGroup(context.getAuthAccount(), targetGroup))
      {
        throw new PermissionDenied();
      }

      addGrant(targetId, granteeEmail, granteeType, right);

      //Don't manage emails connected with group that aren't Zimbra Account/DL/GAL Entry
      final UnknowGranteeRemover grantUnknowEntityRemover = new UnknowGranteeRemover(mProvisioning, TargetType.dl, Targetby.id, targetId);
      // The cleanup runs after the grant and on the same dl target, so it also sees the grant just
      // added.
      grantUnknowEntityRemover.removeUnknownIds();
      resp.setOk();
      return resp;
    }
    catch (ZimbraException e)
    {
      // Only the ZimbraException's stack trace is copied into the returned error, not its message.
      // The error is logged at debug level.
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }
  }

  /**
   * granteeType is passed through unchanged, and the grantee is resolved by name, using the email
   * as that name.
   */
  private void addGrant(String targetId, String granteeEmail, String granteeType, String right) throws ZimbraException
  {
    mProvisioning.grantRight(TargetType.dl.getCode(), Targetby.id, targetId, granteeType, GrantedBy.name, granteeEmail, right);
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    // Opening the handler to delegated admins is safe in intent only because handle checks group
    // access per request.
    return true;
  }
}
