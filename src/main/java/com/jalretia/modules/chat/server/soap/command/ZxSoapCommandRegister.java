/*
 * Handles a SOAP client's login by building four operations in a fixed order. They register a new
 * session, announce the sender to accepted buddies, query the archive of what was last read, and
 * fetch the last-message info for the sender. One fresh session id is shared by the first three,
 * so the status and the archive query refer to the session being registered. Nothing is validated
 * up front, so building the list throws no parameter exception.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.properties.ZxChatProperties;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.LastMessageInfoOperationFactory;
import com.jalretia.modules.chat.server.operations.QueryLastReadArchiveFactory;
import com.jalretia.modules.chat.server.operations.ZxRegisterSoapSession;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.session.SoapEventFilter;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

/**
 * A user's SOAP client logs in: its session opens, its buddies see it available, and it is sent
 * what it did not read yet and the last messages of its rooms.
 */
public class ZxSoapCommandRegister extends SoapCommand
{
  /**
   * Inner register command over the same sender and parameter map, used here only for its status
   * operation.
   */
  private final SoapCommandRegister             mSoapCommandRegister;
  private final SoapResponse                    mSoapResponse;
  private final SoapEncoderFactory              mSoapEncoderFactory;
  private final SoapSessionFactory              mSoapSessionFactory;
  private final Provisioning                    mProvisioning;
  private final ConfigProvider                  mConfigProvider;
  private final ServerHostSetProvider           mRoomServerHostSetProvider;
  private final QueryLastReadArchiveFactory     mQueryLastReadArchiveFactory;
  private final LastMessageInfoOperationFactory mLastMessageInfoOperationFactory;
  private final SoapEventFilter                 mSoapEventFilter;

  public ZxSoapCommandRegister(
    SoapResponse soapResponse,
    SoapEncoderFactory soapEncoderFactory,
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    SoapSessionFactory soapSessionFactory,
    Provisioning provisioning,
    ConfigProvider configProvider,
    ServerHostSetProvider roomServerHostSetProvider,
    ZimbraContext zimbraContext,
    ZxChatProperties chatProperties,
    QueryLastReadArchiveFactory queryLastReadArchiveFactory,
    UserProvider userProvider,
    UserCapabilitiesProvider userCapabilitiesProvider,
    LastMessageInfoOperationFactory lastMessageInfoOperationFactory,
    SoapEventFilter soapEventFilter
  )
  {
    super(senderAddress, parameters);
    mSoapResponse = soapResponse;
    mSoapEncoderFactory = soapEncoderFactory;
    mSoapSessionFactory = soapSessionFactory;
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
    mRoomServerHostSetProvider = roomServerHostSetProvider;
    mQueryLastReadArchiveFactory = queryLastReadArchiveFactory;
    mLastMessageInfoOperationFactory = lastMessageInfoOperationFactory;
    mSoapEventFilter = soapEventFilter;
    // Built once with the same parameter map, so its "status" lookup sees the same value as this
    // command.
    mSoapCommandRegister = new SoapCommandRegister(
      soapResponse,
      soapEncoderFactory,
      senderAddress,
      parameters,
      soapSessionFactory,
      provisioning,
      zimbraContext,
      chatProperties,
      lastMessageInfoOperationFactory,
      soapEventFilter
    );
  }

  @Override
  public List<ChatOperation> createOperationList()
  {
    // A new random id on each call, so calling createOperationList twice registers two sessions.
    SessionUUID sessionId = SessionUUID.randomUUID();
    List<ChatOperation> operations = new ArrayList<>();
    // Listed first, ahead of the status and archive operations that use the same id; the optional
    // "clientVersion" is passed as read from the map and is null when absent.
    operations.add(new ZxRegisterSoapSession(
      mProvisioning,
      mConfigProvider,
      sessionId,
      mSoapResponse,
      mSoapEncoderFactory,
      mRoomServerHostSetProvider,
      mSenderAddress,
      mSoapSessionFactory,
      mParameterMap.get("clientVersion"),
      mSoapEventFilter
    ));
    // A "status" of "logout" in the shared map makes this login announce Offline instead of
    // Available.
    operations.add(mSoapCommandRegister.createSetStatusLoginOrLogout(sessionId));
    // All five optional arguments are empty, so nothing from the request narrows this query.
    operations.add(mQueryLastReadArchiveFactory.create(sessionId, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
    // Keyed by the sender address, not by the session id.
    operations.add(mLastMessageInfoOperationFactory.create(mSenderAddress));
    return operations;
  }
}
