/*
 * Updates a domain's account limit, mailbox quota and per-COS account limits by running a queued
 * upsert operation and waiting for its result. handle checks migration, authentication and the
 * parameters, then resolves the domain. Each value starts from the stored domain config and is
 * overridden only where the request supplies it. normalizeCosLimits and addToMap build the
 * COS-to-limit map, starting from the stored limits or from a reset list and then merging an add
 * list. Validation and operation failures after authentication go through
 * logErrorAction_addInfo_thenReturn, which records a failed admin action when admin logging is on.
 * On success, the action is logged, an ok message is set and the domain is flushed from the cache.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidQuotaStringError;
import com.jalretia.lib.Error.NoChangeSpecifiedError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.operations.UpsertDomainOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.TextUtils;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetDomainSettingsHandler extends ZEPAPIHandler
{
  /**
   * Mode tells addToMap how to treat a COS already in the map: Reset rejects the repeat, and Add
   * sums the two limits.
   */
  public static enum Mode
  {
    Add,
    Reset;
  }

  private final Provisioning mProvisioning;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final UpsertDomainOperationFactory mUpsertDomainOperationFactory;
  private final OperationManager mOperationManager;
  private final ZEClientHelper mClientHelper;

  private final GlobalConfig mGlobalConfig;
  private final DomainConfig mDomainConfig;
  private final ServerConfig mServerConfig;

  @Inject
  @SuppressWarnings({"SameParameterValue", "unused"})
  public SetDomainSettingsHandler(
          UpsertDomainOperationFactory upsertDomainOperationFactory,
          OperationManager operationManager,
          Provisioning provisioning,
          ZxAdminActivityLogger adminActivityLogger,
          ConfigProvider configProvider,
          ZEClientHelper clientHelper
  )
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mDomainConfig = configProvider.getDomainConfig();
    mServerConfig = configProvider.getServerConfig();

    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mUpsertDomainOperationFactory = upsertDomainOperationFactory;
    mOperationManager = operationManager;
    mClientHelper = clientHelper;
  }

  @Override
  @SuppressWarnings({"SameParameterValue", "unused"})
  public ZEPAPIResponse handle(final ZEPAPIContext context)
      throws ZxError, JSONException
  {
    //check migration
    int adminVersion = mGlobalConfig.getAdminVersion();
    // The settings change is refused while the stored admin version is below 1, that is, before
    // migration.
    if ( adminVersion < 1 )
    {
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();

    ZxAdminActivityLogger logger = mAdminActivityLogger;
    Map<String, String> info         = new HashMap<>();

    String domainStr = context.getParameter("domain");
    // The four change parameters default to null, which means "keep the current value". For the
    // two COS lists, the literal "emptyAll" means clear the list instead of parsing it.
    String accountLimitString      = context.getParameter("accountLimit", null);
    String domainAccountQuotaStr   = context.getParameter("domainAccountQuota", null);
    String resetCosLimitString     = context.getParameter("resetCosLimits", null);
    String addCosLimitString       = context.getParameter("addCosLimits", null);
    String fromIP = context.getParameter("requestIp", "");
    Account authAccount = context.getAuthAccount();

    // When true, each delimited COS entry is Base64-decoded before it is split into name and
    // limit.
    boolean isBase64Encoded = context.getBoolean("isBase64Encoded", false);

    String delimiter = context.getParameter("delimiter", ",");
    // The colon separates the COS name from the limit inside each entry, so it cannot also be used
    // to separate entries.
    if (":".equals(delimiter)) {
      throw new GenericError("Invalid delimiter ':'");
    }

    if(authAccount == null)
      return encodeError(new AuthenticationError());

    // info collects the request values for the admin activity log; a COS list equal to "emptyAll"
    // is left out of it.
    info.put("targetDomain", domainStr);
    if (accountLimitString != null)
      info.put("accountLimit", accountLimitString);

    if (domainAccountQuotaStr != null)
      info.put("domainAccountQuota", domainAccountQuotaStr);

    if (resetCosLimitString != null && !resetCosLimitString.equals("emptyAll"))
      info.put("resetCosLimit", resetCosLimitString);

    if (addCosLimitString != null && !addCosLimitString.equals("emptyAll"))
      info.put("addCosLimit", addCosLimitString);

    // A request that sets none of the four change parameters is rejected. A list sent as
    // "emptyAll" still counts as a change.
    if (accountLimitString == null &&
        domainAccountQuotaStr == null &&
        resetCosLimitString == null &&
        addCosLimitString == null)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, new NoChangeSpecifiedError(), authAccount, fromIP, info, resp);
    }

    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainStr);
    if(domain == null)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, new UnableToFindDomainError(domainStr), authAccount, fromIP, info, resp);
    }
    // The stored quota is the fallback. A supplied size string is converted to bytes, and a
    // ZxError from that conversion is reported as InvalidQuotaStringError.
    long domainAccountQuota = mDomainConfig.getMailDomainQuota(domain);
    try{
      if(domainAccountQuotaStr != null)
        domainAccountQuota=TextUtils.stringSizeToBytes(domainAccountQuotaStr);
    }
    catch(ZxError e)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, new InvalidQuotaStringError(), authAccount, fromIP, info, resp);
    }
    // The account limit also falls back to the stored value and goes through the same size-string
    // converter; a NumberFormatException is reported as an invalid account limit.
    long accountLimit = mDomainConfig.getDomainMaxAccounts(domain);
    try{
      if(accountLimitString != null)
        accountLimit =TextUtils.stringSizeToBytes(accountLimitString);
    }
    catch(NumberFormatException e)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, new GenericError("Invalid account limit: " + accountLimitString), authAccount, fromIP, info, resp);
    }

    List<String> errors = new ArrayList<>();

    Map<Cos, Long> cosLongMap;
    try
    {
      // Every parsing failure is raised as a GenericError: bad entry format, a non-numeric limit,
      // an unknown COS, or a duplicate COS in the reset list. Each is logged and returned as the
      // response.
      cosLongMap = normalizeCosLimits(resetCosLimitString, addCosLimitString, domain, isBase64Encoded, delimiter);
    } catch (GenericError error)
    {
      return logErrorAction_addInfo_thenReturn(context, logger, error, authAccount, fromIP, info, resp);
    }

    Operation upsertDomainOperation = mUpsertDomainOperationFactory.create(
            domain, accountLimit, domainAccountQuota, cosLongMap, "SetDomainSettings", authAccount.getName()
    );

    StatefulOperation statefulOperation = mOperationManager.queueOperation(upsertDomainOperation);
    Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();
    // Blocks uninterruptibly until the operation's Netty future completes, then reads the result
    // with getNow, which cannot be null-by-pending at that point.
    OperationExitStatus operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();

    ZELog.admin.info("operationExitStatus: " + operationExitStatus);
    // Only Failed is treated as an error. The failure is logged as an admin action and returned
    // before any cache flush happens.
    if (operationExitStatus.equals(OperationExitStatus.Failed))
    {
      return logErrorAction_addInfo_thenReturn(
              context, logger,
              new GenericError(
                      upsertDomainOperation.getOperationInfo().getDescriptiveName()
                              + "failed. Admin settings may be in an inconsistent state."
              ),
              authAccount, fromIP, info, resp);
    }

    writeResultsToResponse(context, errors, authAccount, fromIP, info, domainStr, logger, resp);

    // The flush happens only on this success path; every earlier return leaves the cache
    // untouched.
    flushDomainCache(domain);
    return resp;
  }

  /**
   * Builds the COS-to-limit map that the upsert applies. With no reset list, the map starts from
   * the domain's stored per-COS limits, and it fails if a stored id no longer resolves. With
   * "emptyAll", it starts empty. Otherwise, the reset list alone fills it. An add list other than
   * "emptyAll" is then merged on top. Example: stored {A:5} with add "A:3" gives {A:8}; reset
   * "A:2" with add "B:1" gives {A:2, B:1}.
   */
  private Map<Cos, Long> normalizeCosLimits(
          String resetCosLimitString,
          String addCosLimitString,
          Domain domain,
          boolean isBase64Encoded,
          String delimiter) throws GenericError
  {
    HashMap<Cos, Long> cosIntegerHashMap = new HashMap<>();

    if(resetCosLimitString == null)
    {
      DomainCOSMaxAccounts domainCOSMaxAccounts = mDomainConfig.getDomainCOSMaxAccounts(domain);
      Set<String> cosIds = mDomainConfig.getDomainCOSMaxAccounts(domain).getAllCos();
      for(String cosId : cosIds)
      {
        Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, cosId);
        if(cos == null)
          throw new GenericError("Cannot find cos with id '" + cosId + "'");
        cosIntegerHashMap.put(cos, domainCOSMaxAccounts.getMaxAccountPerCos(cosId));
      }
    }
    else if(!resetCosLimitString.equals("emptyAll"))
    {
      addToMap(resetCosLimitString, cosIntegerHashMap, Mode.Reset, isBase64Encoded, delimiter);
    }

    if(addCosLimitString != null && !addCosLimitString.equals("emptyAll"))
    {
      addToMap(addCosLimitString, cosIntegerHashMap, Mode.Add, isBase64Encoded, delimiter);
    }

    return cosIntegerHashMap;
  }

  /**
   * Splits the list on the literal delimiter (Pattern.quote stops "|" or "." from acting as
   * regex), decodes each entry when asked, and requires exactly one name and one numeric limit per
   * entry. Limits of zero or below are validated but not stored, so "A:0" leaves the map
   * unchanged. Example: "gold:10,silver:5" in Add mode on {gold:2} gives {gold:12, silver:5}.
   */
  private void addToMap(String cosLimitsString, Map<Cos, Long> map, Mode mode, boolean isBase64Encoded, String delimiter) throws GenericError {
    String[] parts = cosLimitsString.split(Pattern.quote(delimiter));
    for(String cosNameLimitPair : parts)
    {
      // The decoded bytes are turned into text with the platform default charset.
      String plainCosNameLimitPart = isBase64Encoded ? new String(Base64.decodeBase64(cosNameLimitPair)) : cosNameLimitPair;
      String[] data = plainCosNameLimitPart.split(":");

      // An entry such as "a:b:1" or a bare "a" does not split into exactly two parts and is
      // rejected.
      if (data.length != 2) {
        throw new GenericError("Invalid cos limit format: " +
            plainCosNameLimitPart +
            ". Must be in the form: 'cosName:limit' where limit is a number."
        );
      }

      String cosName = data[0];
      String cosLimit = data[1];
      long limit;
      try
      {
        limit = Long.parseLong(cosLimit);
      } catch (NumberFormatException e)
      {
        throw new GenericError("Invalid cos limit: " + cosLimit + ". Must be a number.");
      }

      Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, cosName);
      if(cos == null)
        throw new GenericError("Cannot find cos named '" + cosName + "'");

      if(limit > 0)
      {
        Set<Cos> coses = map.keySet();
        boolean added = false;

        // COS entries are matched by id, so a name and an id that point to the same COS count as
        // the same entry.
        for (Cos co : coses) {
          if (co.getId().equals(cos.getId())) {
            if (mode == Mode.Reset) {
              throw new GenericError("Cos " + cos.getName() + " already in the list");
            } else {
              // In Add mode the existing key is kept and its limit is raised, for example 5 + 3 =
              // 8.
              map.put(co, map.get(co) + limit);
              added = true;
              break;
            }
          }
        }
        if (!added) {
          map.put(cos, limit);
        }
      }
    }

  }

  /**
   * With no errors, this logs a successful action when admin logging is enabled on the local
   * server and sets the ok message. Otherwise, it writes ok=false with an errors array, copies
   * each message into info, and logs a failed action.
   */
  private void writeResultsToResponse(
          ZEPAPIContext context,
          List<String> errors,
          Account authAccount,
          String fromIP,
          Map<String, String> info,
          String domainStr,
          ZxAdminActivityLogger logger,
          ZEPAPIResponse resp
  )
  {
    if (errors.isEmpty())
    {
      if(mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer())) {
        ZxAdminAction action = new ZxAdminAction(authAccount.getName(), "ZxSetDomainSettings", true, fromIP, System.currentTimeMillis(), info);
        logger.addAction(action);
      }
      resp.setOk();
      resp.setMessage("Settings for domain " + domainStr + " updated.");
    } else
    {
      resp.json().put("ok", Boolean.valueOf(false));
      JSONArray errorArray = new JSONArray(errors);

      for (String e : errors)
      {
        // Keys are numbered from 1 by the first position of each message, so identical messages
        // share one key.
        info.put("error" + (1 + errors.indexOf(e)), e);
      }

      resp.json().put("error", new JSONObject().put("errors", errorArray));
      if(mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer())) {
        ZxAdminAction action = new ZxAdminAction(authAccount.getName(), "ZxSetDomainSettings", false, fromIP, System.currentTimeMillis(), info);
        logger.addAction(action);
      }
    }
  }

  /**
   * Evicts this domain's id from the cache; any exception is logged and swallowed, so a flush
   * failure never alters the response.
   */
  private void flushDomainCache(Domain domain)
  {
    try
    {
      String entries[] = {};
      entries = ZEArrayUtils.addToArray(entries, domain.getId());
      ZEUtils.flushEntriesFromCache(CacheEntryType.domain, entries, mProvisioning, mClientHelper);
    } catch (Exception e)
    {
      ZELog.admin.err("Domain flush cache exception: " + ZEUtils.exceptionToString(e));
    }
  }

  /**
   * When admin logging is enabled for the local server, this stores the error message in info
   * under "reason" and records a failed action. It then returns a newly encoded error response,
   * replacing the one passed in rather than changing it.
   */
  private ZEPAPIResponse logErrorAction_addInfo_thenReturn(
          ZEPAPIContext context,
          ZxAdminActivityLogger logger,
          ZxError error,
          Account authAccount,
          String fromIP,
          Map<String, String> info,
          ZEPAPIResponse resp
  )
  {
    if(mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer()))
    {
      info.put("reason", error.getMessage());
      ZxAdminAction action = new ZxAdminAction(authAccount.getName(), "ZxSetDomainSettings", false, fromIP, System.currentTimeMillis(), info);
      logger.addAction(action);
    }
    resp = encodeError(error);
    return resp;
  }
}
