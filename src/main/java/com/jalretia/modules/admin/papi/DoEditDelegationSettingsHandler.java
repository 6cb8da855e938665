/*
 * Edits one account's delegation over one domain. It refuses to act until the admin version shows
 * the migration done, then resolves the mode, the account and the domain, and finds the existing
 * delegation of that pair, if any. From these it builds either a remove operation or an upsert
 * operation, queues it and blocks until it has an exit status. Once the mode is parsed, each
 * outcome passes through logAndReturn or logAction, so the target, the requested rights, the IP
 * and any error reason are logged. Failures before that point are returned without logging.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidModeError;
import com.jalretia.lib.Error.InvalidQuotaStringError;
import com.jalretia.lib.Error.IsNotDelegatedAdminError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxDomainAdminPrivilege;
import com.jalretia.modules.admin.operations.RemoveDelegatedOperationFactory;
import com.jalretia.modules.admin.operations.UpsertDelegatedOperationFactory;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

/**
 * Adds, modifies or removes the delegation of one account over one domain, as the mode says, by
 * running an upsert or remove operation and waiting for its end. The request is recorded in the
 * admin activity log when that log is enabled, under the mode's name.
 */
public class DoEditDelegationSettingsHandler extends ZEPAPIHandler
{
  /**
   * valueOf matches these names exactly and with case, so the "mode" parameter must equal one of
   * them. The chosen name is also the action name written to the activity log.
   */
  public static enum Mode
  {
    ZxDoAddDelegationSettings,
    ZxDoModifyDelegationSettings,
    ZxDoRemoveDelegationSettings;
  }

  private final Provisioning                    mProvisioning;
  private final ZxAdminActivityLogger           mAdminActivityLogger;
  private final UpsertDelegatedOperationFactory mUpsertDelegatedOperationFactory;
  private final RemoveDelegatedOperationFactory mRemoveDelegatedOperationFactory;
  private final OperationManager                mOperationManager;
  private final ClusterServiceAccessor          mClusterServiceAccessor;
  private final GlobalConfig                    mGlobalConfig;
  private final ServerConfig                    mServerConfig;

  @Inject
  public DoEditDelegationSettingsHandler(
          Provisioning provisioning,
          ZxAdminActivityLogger adminActivityLogger,
          UpsertDelegatedOperationFactory upsertDelegatedOperationFactory,
          RemoveDelegatedOperationFactory removeDelegatedOperationFactory,
          OperationManager operationManager,
          ClusterServiceAccessor clusterServiceAccessor,
          ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mUpsertDelegatedOperationFactory = upsertDelegatedOperationFactory;
    mRemoveDelegatedOperationFactory = removeDelegatedOperationFactory;
    mOperationManager = operationManager;
    mClusterServiceAccessor = clusterServiceAccessor;
    mGlobalConfig = configProvider.getGlobalConfig();
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    //check migration
    if ( mGlobalConfig.getAdminVersion() < 1 )
    {
      // This check runs before authentication, so an unmigrated server answers every caller with
      // this error rather than the authentication error.
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    Account authAccount = context.getAuthAccount();
    if(authAccount == null)
      return encodeError(new AuthenticationError());

    String modeStr = context.getParameter("mode");
    Mode mode;
    try
    {
      mode = Mode.valueOf(modeStr);
    }
    catch (IllegalArgumentException e)
    {
      // Any unknown mode name ends here and is not logged, because no mode exists yet to log
      // under.
      return encodeError(new InvalidModeError(modeStr));
    }

    String accountStr = context.getParameter("account");
    String domainStr = context.getParameter("domain");
    // The request IP defaults to an empty string and is used only as the logged origin.
    String fromIP = context.getParameter("requestIp", "");
    // A null default tells "not sent" apart from any sent value; on modify, the difference decides
    // whether the current right is kept.
    String viewMailStr = context.getParameter("viewMail", null);
    String editFeaturesStr = context.getParameter("editFeatures", null);
    String adminQuotaStr = context.getParameter("adminQuota", null);

    // The info map is filled before the lookups, so a failed lookup is still logged with the
    // requested target. Only the rights actually sent are included.
    Map<String, String> info = new HashMap<>();
    info.put("targetAccount", accountStr);
    info.put("targetDomain", domainStr);
    if (viewMailStr != null)
      info.put("viewMail", viewMailStr);
    if (editFeaturesStr != null)
      info.put("editFeatures", editFeaturesStr);
    if (adminQuotaStr != null)
      info.put("adminQuota", adminQuotaStr);

    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountStr);
    if (account == null)
      return logAndReturn(mode, authAccount, fromIP, info, new UnableToFindAccountError(accountStr));

    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainStr);
    if (domain == null)
      return logAndReturn(mode, authAccount, fromIP, info, new UnableToFindDomainError(domainStr));

    // The current delegation of the account over the domain, if any.
    ZxDomainAdminPrivilege current = null;
    // The delegated info may hold rows for other pairs. The loop keeps the last row whose admin
    // and domain ids both match. If no row matches, current stays null, which means the account
    // has no delegation over the domain.
    for (ZxDomainAdminPrivilege row : ZxAdminUtils.getDelegatedAdminInfo(mProvisioning, domain, account, mClusterServiceAccessor).settingList)
    {
      if (row.admin.getId().equals(account.getId()) && row.domain.getId().equals(domain.getId()))
      {
        current = row;
      }
    }

    Operation operation;
    if (mode == Mode.ZxDoRemoveDelegationSettings)
    {
      // A remove with nothing to remove is refused and logged rather than queued.
      if (current == null)
        return logAndReturn(mode, authAccount, fromIP, info, new IsNotDelegatedAdminError(accountStr));
      operation = mRemoveDelegatedOperationFactory.create(account, domain, "RemoveDelegationSettings", authAccount.getName());
    }
    else
    {
      // Only modify requires an existing delegation. An add on an account that is already
      // delegated also reaches the upsert below.
      if (mode == Mode.ZxDoModifyDelegationSettings && current == null)
        return logAndReturn(mode, authAccount, fromIP, info, new IsNotDelegatedAdminError(accountStr));

      // On modify a right left out keeps its current value; on add it is not granted.
      boolean viewMail = viewMailStr != null ? Boolean.parseBoolean(viewMailStr) : current != null && current.viewMail;
      // Boolean.parseBoolean returns true only for "true" in any case. For example, a modify that
      // omits editFeatures, where the current row has the tab enabled, keeps true; an add that
      // omits it yields false.
      boolean editFeatures = editFeaturesStr != null ? Boolean.parseBoolean(editFeaturesStr) : current != null && current.canEditFeatureTab;
      // When the quota is neither sent nor stored, it defaults to -1.
      long adminQuota = -1;
      if (adminQuotaStr != null)
      {
        try
        {
          // -1 means no right to grant quotas, 0 unlimited quotas, a size the cap per user.
          adminQuota = "-1".equals(adminQuotaStr.trim()) ? -1 : TextUtils.stringSizeToBytes(adminQuotaStr);
        }
        catch (ZxError e)
        {
          return logAndReturn(mode, authAccount, fromIP, info, new InvalidQuotaStringError());
        }
      }
      else if (current != null && current.adminQuota != null)
      {
        // The stored quota is a boxed value; when it is null, the -1 default stays.
        adminQuota = current.adminQuota;
      }
      operation = mUpsertDelegatedOperationFactory.create(account, domain, viewMail, editFeatures, adminQuota, "EditDelegationSettings", authAccount.getName());
    }

    // syncAndGet blocks the request thread until the queued operation reports how it ended.
    StatefulOperation statefulOperation = mOperationManager.queueOperation(operation);
    OperationExitStatus operationExitStatus = statefulOperation.getExitStatusFuture().syncAndGet();

    ZELog.admin.info("operationExitStatus: " + operationExitStatus);
    // Only Failed is treated as an error; any other exit status falls through to the success path.
    if (operationExitStatus.equals(OperationExitStatus.Failed))
    {
      return logAndReturn(mode, authAccount, fromIP, info, new GenericError(
        operation.getOperationInfo().getDescriptiveName()
          + " failed. Admin settings may be in an inconsistent state."
      ));
    }

    // Success is logged only after the operation has finished.
    logAction(mode, authAccount, fromIP, info, true);
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setOk().setMessage("Delegation settings of " + accountStr + " on domain " + domainStr + " updated.");
    return resp;
  }

  /**
   * Adds the error message to the caller's info map as "reason" before logging a failed outcome,
   * then encodes the error.
   */
  private ZEPAPIResponse logAndReturn(Mode mode, Account authAccount, String fromIP, Map<String, String> info, ZxError error)
  {
    info.put("reason", error.getMessage());
    logAction(mode, authAccount, fromIP, info, false);
    return encodeError(error);
  }

  private void logAction(Mode mode, Account authAccount, String fromIP, Map<String, String> info, boolean outcome)
  {
    // Whether logging is enabled is checked on every call against the local server's config. When
    // it is off, nothing is recorded, but the result sent to the caller is unchanged.
    if (mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer()))
    {
      mAdminActivityLogger.addAction(
        new ZxAdminAction(authAccount.getName(), mode.name(), outcome, fromIP, System.currentTimeMillis(), info)
      );
    }
  }
}
