/*
 * Routes public API requests by module name to registered modules, either running them on this
 * server or forwarding them over link streams to other servers and collecting each server's JSON
 * answer under that server's name. execPAPIRequest is the entry point: it finds the module, checks
 * authentication and the required core version, then runs the request locally, wraps a
 * self-proxied local result, or forwards it through proxyRequest. Forwarding is sequential for one
 * target server and parallel for several, with a shared timeout. executeLocalCommand serves two
 * built-in property actions through a config request to the local server, and otherwise calls the
 * module's handler after switch, license and permission checks. start creates the link server on
 * first call, and addZxLinkAPI registers into it only after that.
 */
package com.jalretia.lib.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ContextNotAuthenticatedError;
import com.jalretia.lib.Error.CoreZimletVersionMismatchError;
import com.jalretia.lib.Error.InvalidPAPIRequest;
import com.jalretia.lib.Error.InvalidPAPIResponseError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.InvalidTargetServerFieldError;
import com.jalretia.lib.Error.ModuleDisabledError;
import com.jalretia.lib.Error.ModuleNotFoundError;
import com.jalretia.lib.Error.NoSuchAttributeError;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.UnableToProxyRequestError;
import com.jalretia.lib.Error.UserCannotPerformActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkServer;
import com.jalretia.lib.ZELinkServerFactory;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.future.FutureAggregator;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Provisioning;

@Singleton
public class PublicAPIManager implements ZELogger, Service
{
  /**
   * Upper bound for the whole parallel proxy batch, not for each server: 40000 ms is 40 seconds of
   * total wait after all requests are queued.
   */
  private static final long      sApiTimeoutMs = 40000;
  private final ZEClientHelper   mClientHelper;
  private final LicenseManager   mLicenseManager;
  private final PackageVendor    mPackageVendor;
  /**
   * Searched linearly in registration order, so if two modules share a name only the first
   * registered one is ever used.
   */
  private       List<ZEPublicAPI> mPublicAPIList;
  /**
   * Null until the first start, and not reset by stop, so a later start reuses the same instance.
   */
  private       ZELinkServer      mProtocolServer;
  private       ZELinkServerFactory mLinkServerFactory;
  private final ActivityManager mActivityManager;
  private final Provisioning mProvisioning;
  private final AttributeList mAttributeList;
  private final ServerConfig mServerConfig;


  @Inject
  public PublicAPIManager(
    LicenseManager licenseManager,
    PackageVendor packageVendor,
    ZEClientHelper clientHelper,
    ZELinkServerFactory linkServerFactory,
    ActivityManager activityManager,
    Provisioning provisioning,
    AttributeList attributeList,
    ConfigProvider configProvider
  )
  {
    mLicenseManager = licenseManager;
    mPackageVendor = packageVendor;
    mClientHelper = clientHelper;
    mLinkServerFactory = linkServerFactory;
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mAttributeList = attributeList;
    // Server configuration is read once here and used for every built-in property read.
    mServerConfig = configProvider.getServerConfig();
    mPublicAPIList = new LinkedList<>();
    mProtocolServer = null;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Created lazily on the first start only, on the fixed port 8735.
    if (mProtocolServer == null)
    {
      mProtocolServer = mLinkServerFactory.create(8735, true);
    }
    mProtocolServer.start();
  }

  @Override
  public void stop()
  {
    if (mProtocolServer != null)
    {
      mProtocolServer.shutdown();
    }
  }


  /**
   * Registra una API JSON.
   *
   * @param papi API
   */
  public void addPublicAPI(ZEPublicAPI papi)
  {
    // execPAPIRequest looks modules up in this list by module name.
    mPublicAPIList.add(papi);
  }


  /**
   * Registra una API File.
   *
   * @param api API
   */
  public void addZxLinkAPI(ZELinkAPI api)
  {
    // Before start has created the link server this call does nothing and the API is not kept for
    // later.
    if (mProtocolServer != null)
    {
      mProtocolServer.addZxLinkAPI(api);
    }
  }


  /**
   * Inoltra una richiesta al server indicato e ne ritorna la risposta.
   */
  public JSONObject proxyRequest(ZEPAPIContext context, String server)
      throws ZxError
  {
    /* Ricavo l'id dell'account che ha provocato la richiesta */
    String accountId = null;
    // accountId stays null when the context has no authenticated account, and that null is what
    // goes into the forwarded header.
    if (context.getAuthAccount() != null)
    {
      accountId = context.getAuthAccount().getId();
    }

    /* Ricavo un JSON che rappresenta la richiesta */
    JSONObject request = context.createJSON();
    // The forwarded header drops the target server list and adds the origin and the caller's
    // account id.
    request.remove("targetServers");
    request.put("origin", context.getOrigin());
    request.put("authAccountId", accountId);

    /* Definisco il risultato */
    JSONObject answer = new JSONObject();
    try
    {
      ZELinkStream stream;
      // getVersion, matched ignoring case, opens its stream with the two-argument overload passing
      // true; every other action uses the one-argument form.
      if (context.getAction().equalsIgnoreCase("getVersion"))
        stream = mClientHelper.openStreamTo(server, true);
      else
        stream = mClientHelper.openStreamTo(server);
      try
      {
        stream.writeHeader(request);

        byte[] content = context.getContent();
        // The body goes out as stream 1 only when the context carries content; the end-of-packet
        // marker is written in both cases.
        if (content != null)
        {
          stream.writeStream(1, content);
        }
        stream.writeEndOfPacket();

       /* Leggo la risposta */
        if (stream.readPacket())
        {
          // Reached only when readPacket returns true; otherwise the empty JSONObject created
          // above is returned.
          answer = stream.getJSON();
        }
      }
      finally
      {
        // The stream is closed on every path, including when writing or reading throws.
        stream.close();
      }

      /* ritorno la risposta */
      return answer;
    }
    catch (InvalidPacketError ex)
    {
      // Only InvalidPacketError is rewrapped, as UnableToProxyRequestError naming module and
      // action with the original as cause; any other ZxError reaches the caller unchanged.
      ZxError newEx = new UnableToProxyRequestError(
        context.getModuleName(), context.getAction());
      newEx.initCause(ex);
      throw newEx;
    }
  }


  /**
   * Esegui una richiesta PAPI.
   *
   * @return JSON con risposta
   */
  public ZEPAPIResponse execPAPIRequest(ZEPAPIContext context)
  {
    // Every failure below, including unchecked ones, is turned into an error response by the final
    // catch, so callers always get a ZEPAPIResponse.
    try
    {
      /* Cerco il modulo */
      ZEPublicAPI papi = null;
      for (ZEPublicAPI current : mPublicAPIList)
      {
        if (current.getModuleName().equals(context.getModuleName()))
        {
          papi = current;
          break;
        }
      }
      if (papi == null)
      {
        throw new ModuleNotFoundError(context.toString());
      }

      // This is a coarse gate requiring a global or delegated admin; whether a delegated admin may
      // run the specific action is decided later by the handler.
      if (!context.isAuth() ||
        (!context.isAdmin() && !context.isDelagatedAdmin()))
      {
        throw new ContextNotAuthenticatedError(context);
      }

      ZELog.core.debug(this, "Exec: " + context.getModuleName() +
          "/" + context.getAction());

      String requiredCoreVersion = context.getParameter("requiredCoreVersion", null);

      // The version check is skipped for the license and version actions, and also when no
      // requiredCoreVersion parameter is sent. For any other action, a version that differs from
      // the running core's string returns a mismatch error before anything runs or is forwarded.
      if (!context.getAction().equals("getLicenseInfo") &&
          !context.getAction().equals("doLicenseChecks") &&
          !context.getAction().equals("getVersion"))
      {
        if (requiredCoreVersion != null)
        {
          if (!requiredCoreVersion.equals(JalretiaVersion.current.toString()))
          {
            return ZEPAPIResponse.fromError(new CoreZimletVersionMismatchError());
          }
        }
      }

      /* Esegui se è un comando locale */
      boolean isLocalCommand;
      String[] serverList = null;
      // A malformed target server field surfaces as InvalidTargetServerFieldError, which the outer
      // catch returns as an error response.
      try
      {
        isLocalCommand = context.isLocalCommand();
        if (!isLocalCommand)
        {
          serverList = context.getTargetServers();
        }
      }
      catch (JSONException ex)
      {
        InvalidPAPIRequest newEx = new InvalidTargetServerFieldError();
        newEx.initCause(ex);
        throw newEx;
      }

      boolean proxiedToMyself = context.isCommandProxiedToMyself();
      /* Se devo eseguire in locale, eseguo in locale. */
      if (isLocalCommand || proxiedToMyself)
      {
        ZEPAPIResponse resp = executeLocalCommand(context, papi);
        // A request proxied to this same server is still shaped like a proxied answer: the local
        // result is nested under the first target server's name, with nested and ok set to true.
        if (proxiedToMyself)
        {
          JSONObject response = new JSONObject();
          ZEPAPIResponse proxiedResp = new ZEPAPIResponse();
          response.put(context.getTargetServers()[0], resp.json());
          proxiedResp.json().put("response", response);
          proxiedResp.json().put("nested", true);
          proxiedResp.json().put("ok", true);
          return proxiedResp;
        }
        return resp;
      }

      /* Ricavo la lista  */
      String serverListStr = TextUtils.objectToString(serverList);

      /* Effettua il proxy e ritorna il risultato.
       * Per ciascun server deve essere passato il modulo, l'action,
       * il JSON. */
      ZELog.core.debug(this, "Proxying request " +
          context.getModuleName() + "/" + context.getAction() + " to: " + serverListStr);

      ZEPAPIResponse       resp     = new ZEPAPIResponse();
      JSONObject response = new JSONObject();

      // With one target the else branch runs sequentially. An empty target list also lands there,
      // where serverList[0] throws and the outer catch returns an exception response.
      if (serverList.length > 1)
      {
         /* Lancio ciascuna richiesta attesa in parallelo */
        Promise<JSONObject, ZxError>[] promiseList = new Promise[serverList.length];
        for (int n = 0; n < serverList.length; ++n)
        {
          // Each promise is completed with success even when its server fails, with the failure
          // encoded as an error JSON, so one bad server does not fail the aggregate.
          promiseList[n] = new Promise<>(ZxError.class);
          final String server = serverList[n];
          final Promise<JSONObject, ZxError> promise = promiseList[n];
          // Each request runs as a separate activity, so all target servers are contacted
          // concurrently.
          mActivityManager.addActivity(new Runnable() {
            @Override
            public void run()
            {
              JSONObject answer;
              try
              {
                ZELog.core.debug("Sending proxy request to " + server + "...");
                answer = proxyRequest(context, server);
                ZELog.core.debug("Server " + server + " answered.");
                promise.setSuccess(answer);
              }
              catch (ZxError ex)
              {
                ZELog.core.warn("Exception: " + ZEUtils.exceptionToString(ex));
                answer = ZEPAPIResponse.fromError(ex).json();
                promise.setSuccess(answer);
              }
              catch (Throwable ex)
              {
                ZELog.core.warn("Exception: " + ZEUtils.exceptionToString(ex));
                answer = ZEPAPIResponse.fromException(ex).json();
                promise.setSuccess(answer);
              }
            }
          });
        }

        FutureAggregator<JSONObject, ZxError> aggregatedAnswer =
          new FutureAggregator<>(ZxError.class, promiseList);

        // Waits at most sApiTimeoutMs for all promises together; the result of await is not
        // checked, since late servers are detected below through getNow.
        aggregatedAnswer.future().await(sApiTimeoutMs, TimeUnit.MILLISECONDS);

        for (int n = 0; n < serverList.length; ++n)
        {
          final String server = serverList[n];
          final Promise<JSONObject, ZxError> promise = promiseList[n];
          JSONObject serverAnswer = promise.getNow();
          // A promise still pending after the wait yields null here and is reported as
          // UnableToCommunicateWithServerError. For example, with three targets and one slow
          // server, the map holds two real answers and one such error.
          if (serverAnswer == null)
          {
            serverAnswer = ZEPAPIResponse.fromError(new UnableToCommunicateWithServerError()).json();
          }
          response.put(server, serverAnswer);
        }
      }
      else
      {
        /* Con un solo server la cosa è più semplice, eseguo in modo sequenziale */
        String server = serverList[0];
        // Only ZxError is converted per server here; any other throwable escapes to the outer
        // catch and replaces the whole response with an exception.
        JSONObject answer;
        try
        {
          ZELog.core.debug(this, "Sending proxy request to " + server + "...");
          answer = proxyRequest(context, server);
          ZELog.core.debug(this, "Server " + server + " answered.");
        }
        catch (ZxError ex)
        {
          ZELog.core.warn(this, "Exception: " + ZEUtils.exceptionToString(ex));
          answer = ZEPAPIResponse.fromError(ex).json();
        }
        response.put(server, answer);
      }

      /* Genero il risultato */
      resp.setResponse(response);
      // The overall response is ok with nested true even when some servers failed, because their
      // errors sit inside the per-server map.
      resp.json().put("nested", true);
      return resp.setOk();
    }
    catch (Throwable ex)
    {
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + ZEUtils.exceptionToString(ex));
      return ZEPAPIResponse.fromException(ex);
    }
  }

  private String propertyToAttribute(String name) throws NoSuchAttributeError
  {
    // Translates a public property name into its attribute name; unknown names raise
    // NoSuchAttributeError.
    return mAttributeList.valueOf(name).name();
  }

  private boolean attributeBelongsToModule(Attribute attribute, String moduleName) {
    String attributeName = attribute.name();
    // Ownership is a plain prefix test on module name plus underscore: module M owns M_x but not
    // Mx or N_x.
    return attributeName.startsWith(moduleName + "_");
  }

  private ZEPAPIResponse executeLocalCommand(final ZEPAPIContext context, final ZEPublicAPI papi)
  {
    // The index found here drives the switch below, so index 0 must stay the set action and index
    // 1 the get action.
    String[] defaultActions = {"setPublicProperties", "getPublicProperties"};
    Integer action = null;
    for (int n = 0; n < defaultActions.length; ++n)
    {
      if (defaultActions[n].equals(context.getAction()))
      {
        action = n;
        break;
      }
    }

    try
    {
      // Scope defaults to server when the parameter is absent.
      ConfigType scope = ConfigType.fromString(context.getParameter("scope", "server"));

      if (action != null)
      {
        JSONObject request = new JSONObject();
        // The built-in actions are rewritten as a ZxConfig request whose action is the scope name.
        request.put("action", scope.toString());
        request.put("module", "ZxConfig");
        request.put("zxlink", false);

        switch(action)
        {
          case 0:
          {
            request.put("command", "set");
            JSONObject attributeSetter = context.getJSONObject("properties");
            request.put("properties", attributeSetter);
            break;
          }

          case 1:
          {
            request.put("command", "get");
            // A get with no properties parameter, or an empty array, is answered directly from the
            // local server's configuration. It covers only server-type attributes that are not
            // hidden and belong to the module, whatever scope was asked, and returns values,
            // defaults and descriptions with nested false.
            if (!context.containsParameter("properties") ||
                JSONArray.fromString(context.getParameter("properties")).length() == 0)
            {
              JSONObject properties = new JSONObject();
              JSONObject defaults = new JSONObject();
              JSONObject descriptions = new JSONObject();
              for (Attribute attribute : mAttributeList.listOfType(ConfigType.server))
              {
                if (!attribute.isHidden() && attributeBelongsToModule(attribute, context.getModuleName()))
                {
                  String value;
                  if (attribute.isCollection() && attribute.getType() == String.class)
                  {
                    // String collections are flattened with semicolons, e.g. values a and b become
                    // "a;b".
                    value = String.join(";", (Collection) mServerConfig.getValue(mProvisioning.getLocalServer(), attribute));
                  }
                  else
                  {
                    value = mServerConfig.getValue(mProvisioning.getLocalServer(), attribute).toString();
                  }
                  properties.put(attribute.name(), value);
                  defaults.put(attribute.name(), attribute.getDefault().toString());
                  descriptions.put(attribute.name(), attribute.getDescription());
                }
              }
              JSONObject response = new JSONObject();
              response.put("properties", properties);
              response.put("defaults", defaults);
              response.put("descriptions", descriptions);
              ZEPAPIResponse resp = new ZEPAPIResponse();
              resp.json().put("response", response);
              resp.json().put("nested", false);
              resp.json().put("ok", true);
              return resp;
            }
            else
            {
              // Only the first name in the properties array is resolved and requested.
              request.put("attribute",
                  propertyToAttribute(
                      JSONArray
                          .fromString(context.getParameter("properties"))
                          .getString(0)
                  )
              );
            }
            break;
          }
        }

        String objectName = context.getObjectName(null);
        // An explicit object name, or any non-server scope, passes the object name through as
        // given; otherwise it is the local hostname for a local command, or built from the target
        // server names.
        if(!scope.equals(ConfigType.server) || !Objects.isNull(objectName))
        {
          request.put("objectName", objectName);
        }
        else
        {
          StringBuilder stringBuilder = new StringBuilder();
          if (context.isLocalCommand())
          {
            stringBuilder.append(mProvisioning.getLocalServer().getServerHostname());
          }
          else
          {
            String[] servers = context.getTargetServers();
            stringBuilder.append(servers[0]);
            if (servers.length > 1)
            {
              for (int i = 1; i < servers.length; ++i)
              {
                stringBuilder.append(servers[i]);
              }
            }
          }
          request.put("objectName", stringBuilder.toString());
        }

        JSONObject jsonObject = null;
        ZELinkStream zeLinkStream = null;
        // A get is sent once, while a set sends one request per property, reusing the same request
        // object with attribute and value replaced each time.
        if (!request.containsKey("properties"))
        {
          try
          {
            zeLinkStream = mClientHelper.sendRequestTo(
                request,
                mProvisioning.getLocalServer().getServerHostname()
            );
            jsonObject = zeLinkStream.getJSON();
          } finally
          {
            ZEUtils.closeQuietly(zeLinkStream);
          }
        }
        else
        {
          JSONObject properties = request.getJSONObject("properties");
          Iterator<String> keyIterator = properties.keys();
          while (keyIterator.hasNext())
          {
            String key = keyIterator.next();
            request.put("attribute", key);
            request.put("value", properties.getString(key));
            try
            {
              zeLinkStream = mClientHelper.sendRequestTo(
                  request,
                  mProvisioning.getLocalServer().getServerHostname()
              );
              JSONObject answer = zeLinkStream.getJSON();
              // The latest answer is kept only while all earlier ones were ok, so the first
              // failure sticks. For example, if a succeeds, b fails and c succeeds, the result is
              // b's failure.
              if (jsonObject == null || jsonObject.getBoolean("ok"))
              {
                jsonObject = answer;
              }
            }
            finally
            {
              ZEUtils.closeQuietly(zeLinkStream);
            }
          }
        }

        if (jsonObject == null)
        {
          // Reached when nothing was sent, e.g. a set whose properties object is empty, which
          // yields a bare ok.
          return new ZEPAPIResponse().setOk();
        }
        ZEPAPIResponse response = new ZEPAPIResponse();
        // A successful get returns only the inner response object; failures and set results are
        // copied whole.
        if ( jsonObject.getBoolean("ok") && request.getString("command").equals("get")) {
          response.setResponse(jsonObject.getJSONObject("response"));
          return response;
        } else {
          response.set(jsonObject);
          return response;
        }
      }
      else
      {
        String actionStr = context.getAction();

        PapiHandlerProvider factory = papi.getHandlerFactory();
        ZEPAPIHandler handler = factory.getHandler(actionStr);
        String moduleName = papi.getModuleName();
        boolean isLicensed = mLicenseManager.getLicense().isModuleLicensed(moduleName);
        // The module switch and the license are checked only for handlers that declare they need
        // the module enabled.
        boolean cannotExecute = handler.needsModuleEnabled() && (
            !papi.getSwitchProvider().getModuleSwitch().isOn() || !isLicensed);

        if (cannotExecute)
        {
          return ZEPAPIResponse.fromError(new ModuleDisabledError(moduleName));
        }

        boolean global       = context.isAdmin();
        boolean delegated    = context.isDelagatedAdmin();
        boolean delegatedAllowed = handler.allowDelegatedAdmin(context);
        // A global admin may always run the action; a delegated admin only when the handler allows
        // it for this context.
        boolean allowed      = global || (delegated && delegatedAllowed);

        if (allowed)
        {
          ZEPAPIResponse resp = handler.handle(context);
          if (resp == null)
          {
            // A handler returning null is reported as InvalidPAPIResponseError, which the catch
            // below turns into an error response.
            throw new InvalidPAPIResponseError();
          }
          return resp;
        }
        else
        {
          return ZEPAPIResponse.fromError(new UserCannotPerformActionError(
              context.getAuthAccount().getName(), actionStr));
        }
      }
    }
    catch (ZxError ex)
    {
      // Known errors keep their own error response, while any other throwable becomes a generic
      // exception response.
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + ZEUtils.exceptionToString(ex));
      return ZEPAPIResponse.fromError(ex);
    }
    catch (Throwable ex)
    {
      ZELog.core.warn(this, "Context: " + context + " | Exception: " + ZEUtils.exceptionToString(ex));
      return ZEPAPIResponse.fromException(ex);
    }
  }


  @Override
  public String getLoggerName()
  {
    // The logger name is the vendor's prefix applied to a fixed suffix.
    return mPackageVendor.prefixName(" API Manager");
  }
}
