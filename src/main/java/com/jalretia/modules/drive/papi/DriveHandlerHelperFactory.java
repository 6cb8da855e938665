/*
 * Wraps a DriveOperation as an admin API handler. create returns an anonymous handler that works
 * in four steps: buildRequest turns the raw string parameters into a typed request Container, the
 * action is stamped as "type", getRequester picks the account to act as, and the operation runs
 * with a DriveConsoleUser that collects every container sent to it. Those collected containers
 * become the JSON reply. The first one typed "ErrorResponse" turns the whole call into a failure.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveConstants;
import com.jalretia.modules.drive.DriveConsoleUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.operations.DriveOperation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Lets the admin API run a drive request. The request is built from the command's parameters
 * (numbers and true/false turned into their types, lists split at commas) and runs on behalf of
 * "requester", else of the owner of "nodeId", else of the authenticated account. What the
 * operation sends to that user is the answer; an error sent is raised as an error.
 */
public class DriveHandlerHelperFactory
{
  /**
   * Parameters that are always text, even when they look like a number.
   */
  private static final Set<String> sTEXT_PARAMETERS = new HashSet<>(Arrays.asList(
    "nodeId", "requester", "target", "query", "name", "description", "password", "link", "ownerId"
  ));
  /**
   * Values under these keys are split at each comma with no trimming, so "a,b" gives ["a","b"] and
   * "a, b" gives ["a"," b"].
   */
  private static final Set<String> sLIST_PARAMETERS = new HashSet<>(Arrays.asList("nodeIds", "userIds", "orderBy"));
  /**
   * Matches an optional minus followed by digits only: "-12" matches, while "1.5", "+3" and "" do
   * not.
   */
  private static final Pattern     sNUMBER          = Pattern.compile("-?\\d+");

  private final DriveUserFactory mDriveUserFactory;
  private final Provisioning     mProvisioning;
  private final ConfigProvider   mConfigProvider;

  @Inject
  public DriveHandlerHelperFactory(
    DriveUserFactory driveUserFactory,
    Provisioning provisioning,
    ConfigProvider configProvider
  )
  {
    mDriveUserFactory = driveUserFactory;
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  public ZEPAPIHandler create(final DriveOperation operation)
  {
    return new ZEPAPIHandler()
    {
      @Override
      public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
      {
        final Container request = buildRequest(context.getOriginalParameters());
        request.putString("type", context.getAction());
        // A requestedApiVersion sent by the caller wins, already stored as a long by buildRequest;
        // only when it is absent is the latest version filled in.
        if (!request.has("requestedApiVersion"))
        {
          request.putLong("requestedApiVersion", DriveConstants.DriveAPIVersion.V_LAST);
        }

        // getRequester runs before execute, so an unknown requester or a bad node id fails before
        // the operation does anything.
        final DriveConsoleUser requester = new DriveConsoleUser(getRequester(context, request), mConfigProvider.getAccountConfig());
        operation.execute(requester, request, Optional.empty());

        final JSONArray responses = new JSONArray();
        // Containers are read in the order the operation sent them. When an error is met, fail
        // returns at once and any replies collected before it are dropped.
        for (Container sent : requester.getContainers())
        {
          if ("ErrorResponse".equals(sent.optString("type", "")))
          {
            return ZEPAPIResponse.fail(new JSONObject(sent));
          }
          responses.put(new JSONObject(sent));
        }
        return new ZEPAPIResponse().setOk().setResponse(responses);
      }
    };
  }

  private Account getRequester(ZEPAPIContext context, Container request) throws ZxError
  {
    // The order of choice is the requester, then the owner of nodeId, then the authenticated
    // account. Both keys are in sTEXT_PARAMETERS, so getString finds them stored as strings.
    if (request.has("requester"))
    {
      return ZEUtils.getAccountByNameOrId(mProvisioning, request.getString("requester"));
    }
    if (request.has("nodeId"))
    {
      return DriveNodeId.fromString(request.getString("nodeId"), mDriveUserFactory).getOwner().getAccount();
    }
    return context.getAuthAccount();
  }

  private static Container buildRequest(Map<String, String> parameters)
  {
    final Container request = new ContainerImpl();
    for (Map.Entry<String, String> parameter : parameters.entrySet())
    {
      final String key = parameter.getKey();
      final String value = parameter.getValue();
      if (value == null)
      {
        continue;
      }
      if (sLIST_PARAMETERS.contains(key))
      {
        // String.split drops trailing empty parts: "a,b," gives ["a","b"], while an empty value
        // gives [""].
        request.putListString(key, Arrays.asList(value.split(",")));
      }
      else if (!sTEXT_PARAMETERS.contains(key) && sNUMBER.matcher(value).matches())
      {
        // For example, limit=50 becomes the long 50, while nodeId=50 stays the string "50" because
        // nodeId is a text parameter.
        request.putLong(key, Long.parseLong(value));
      }
      else if (!sTEXT_PARAMETERS.contains(key) && ("true".equals(value) || "false".equals(value)))
      {
        // Only the exact lowercase words count, so "True" is kept as a string.
        request.putBoolean(key, Boolean.parseBoolean(value));
      }
      else
      {
        request.putString(key, value);
      }
    }
    return request;
  }
}
