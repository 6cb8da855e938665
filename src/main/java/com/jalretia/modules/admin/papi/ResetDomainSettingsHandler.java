/*
 * Resets one domain's settings by running a reset operation to completion and then flushing that
 * domain from the cache. The handler refuses to act until the global admin version shows that
 * migration has run. It then resolves the domain by name or id, queues the reset operation and
 * blocks the request thread until the exit status is known. A Failed status becomes an error
 * response and any other status becomes a success message. The cache flush runs in both cases, and
 * its errors are only logged, never returned to the caller.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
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
import com.jalretia.modules.admin.operations.ResetDomainOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class ResetDomainSettingsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  private final ResetDomainOperationFactory mResetDomainOperationFactory;
  private final OperationManager mOperationManager;
  private final ZEClientHelper mClientHelper;

  private final GlobalConfig mGlobalConfig;

  @Inject
  @SuppressWarnings({"SameParameterValue", "unused"})
  public ResetDomainSettingsHandler(
          Provisioning provisioning,
          ConfigProvider configProvider,
          ResetDomainOperationFactory resetDomainOperationFactory,
          OperationManager operationManager,
          ZEClientHelper clientHelper
  )
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mProvisioning = provisioning;
    mResetDomainOperationFactory = resetDomainOperationFactory;
    mOperationManager = operationManager;
    mClientHelper = clientHelper;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    //check migration
    int adminVersion = mGlobalConfig.getAdminVersion();
    // An admin version below 1 means migration has not been done, and the reset is refused before
    // any parameter is read.
    if ( adminVersion < 1 )
    {
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The lookup below accepts either a domain name or a domain id.
    String domainStr = context.getParameter("domain");

    Account authAccount = context.getAuthAccount();
    if(authAccount == null)
      return encodeError(new AuthenticationError());

    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainStr);
    // An unknown name or id becomes a NoSuchDomainError that quotes the string exactly as the
    // caller sent it.
    if(domain == null)
    {
      return encodeError(new NoSuchDomainError(domainStr));
    }

    Operation resetDomainOperation = mResetDomainOperationFactory.create(domain, "ResetDomainSetting", authAccount.getName());
    StatefulOperation statefulOperation = mOperationManager.queueOperation(resetDomainOperation);
    Future<OperationExitStatus, RuntimeException> exitStatusFuture = statefulOperation.getExitStatusFuture();
    // syncAndGet blocks until the queued operation completes, so the response reports the final
    // outcome rather than mere acceptance.
    OperationExitStatus operationExitStatus = exitStatusFuture.syncAndGet();

    ZELog.admin.info("operationExitStatus: " + operationExitStatus);
    // Only Failed counts as an error; every other exit status produces the success message.
    if (operationExitStatus.equals(OperationExitStatus.Failed))
    {
      resp = encodeError(
              new GenericError(
                      resetDomainOperation.getOperationInfo().getDescriptiveName()
                              + "failed. Admin settings may be in an inconsistent state."
              )
      );
    } else {
      resp.setOk().setMessage("Settings for domain " + domainStr + " reset.");
    }
    //flush domain cache
    try
    {
      String entries[] = {};
      // Builds a one-element array holding the domain id, the form that flushEntriesFromCache
      // takes.
      entries = ZEArrayUtils.addToArray(entries, domain.getId());
      ZEUtils.flushEntriesFromCache(CacheEntryType.domain, entries, mProvisioning, mClientHelper);
    } catch (Exception e)
    {
      ZELog.admin.err("Domain flush cache exception: " + ZEUtils.exceptionToString(e));
    }
    return resp;
  }
}
