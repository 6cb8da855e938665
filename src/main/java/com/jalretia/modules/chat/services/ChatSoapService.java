/*
 * Registers a single SOAP handler, for ZxChatRequest, with the SOAP manager at start and removes
 * it at stop. For each request it resolves the sender from the authenticated account and lets the
 * parser factory build a command from the request parameters. It then runs the command's
 * operations one after another against the session manager and user provider, dispatching each
 * operation's events as soon as it returns. A chat error ends the request and is handed back
 * through the exception container.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.parsing.ZxSoapParserFactory;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.chat.server.soap.command.SoapCommand;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The legacy chat's SOAP request, ZxChatRequest: its "action" parameter names the command
 * (ZxSoapParser), whose operations run on the sessions of this server and whose events are then
 * dispatched. The sender is the authenticated account; a request without one reaches only the
 * commands that need no sender (the guests' login).
 */
@Singleton
public class ChatSoapService implements SoapService, SoapHandler, Service
{
  private static final String sServiceName = "SoapServlet";
  /**
   * The namespace of the request element; ZX_CHAT pairs it with the request name.
   */
  public static final  String CHAT_NAMESPACE = "urn:jalretiaChat";

  public static final QName ZX_CHAT = new QName("ZxChatRequest", CHAT_NAMESPACE);

  private final SoapServiceManager  mSoapServiceManager;
  private final Provisioning        mProvisioning;
  private final ZxSoapParserFactory mSoapParserFactory;
  private final SessionManager      mSessionManager;
  private final UserProvider        mUserProvider;
  private final EventManager        mEventManager;

  @Inject
  public ChatSoapService(
    SoapServiceManager soapServiceManager,
    Provisioning provisioning,
    ZxSoapParserFactory soapParserFactory,
    SessionManager sessionManager,
    UserProvider userProvider,
    EventManager eventManager
  )
  {
    mSoapServiceManager = soapServiceManager;
    mProvisioning = provisioning;
    mSoapParserFactory = soapParserFactory;
    mSessionManager = sessionManager;
    mUserProvider = userProvider;
    mEventManager = eventManager;
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    // A new map on each call, with this object as the only handler.
    Map<QName, SoapHandler> handlers = new HashMap<>(1);
    handlers.put(ZX_CHAT, this);
    return handlers;
  }

  @Override
  public String getServiceName()
  {
    return sServiceName;
  }

  @Override
  public boolean isAdminService()
  {
    return false;
  }

  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer)
  {
    Optional<SpecificAddress> sender = Optional.empty();
    // The sender stays empty when the request has no authenticated account id or the id names no
    // account. Otherwise the account's name becomes the sender address.
    if( context.getAuthenticatedAccontId() != null )
    {
      Account account = mProvisioning.getAccountById(context.getAuthenticatedAccontId());
      if( account != null )
      {
        sender = Optional.of(new SpecificAddress(account.getName()));
      }
    }
    try
    {
      // The parser gets the sender, the request context, the parameter map and the SOAP response
      // the command answers through. The third argument is left empty.
      SoapCommand command = mSoapParserFactory.create(
        sender,
        Optional.of(context),
        Optional.empty(),
        context.getParameterMap(),
        soapResponse
      ).parse();
      // Operations run in list order, and each one's events are dispatched before the next runs.
      // If a later operation throws, the earlier events have already gone out.
      for( ChatOperation operation : command.createOperationList() )
      {
        mEventManager.dispatchUnfilteredEvents(operation.exec(mSessionManager, mUserProvider));
      }
    }
    catch( ChatException e )
    {
      // Only ChatException is caught. It is logged at info level with the requested action (""
      // when none) and set on the container; any other exception leaves this method.
      ZELog.chat.info("ZxChatRequest " + context.getParameter("action", "") + " failed: " + e.getMessage());
      zimbraExceptionContainer.setException(e);
    }
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext context)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context)
  {
    // No authentication is required to reach handleRequest, which is why the sender may be empty.
    return false;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mSoapServiceManager.register(this);
  }

  @Override
  public void stop()
  {
    mSoapServiceManager.unregister(this);
  }
}
