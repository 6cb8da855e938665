/*
 * Registers a chat session over SOAP for a caller who joins an instant meeting, identified by the
 * "email" and "meeting_id" parameters. createOperationList works out the meeting address from the
 * request's Origin or Host header. It refuses the join when six or more addresses are already
 * online, unless the caller is one of them. It then returns an ordered list: register the session
 * with an event filter, set the login status, query the last-read archive, fetch last message
 * info, and invite the session's own address into the meeting. One generated session id is shared
 * by the filter, those operations and getSessionId.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.google.common.annotations.VisibleForTesting;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.properties.ZxChatProperties;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.exceptions.TooManyUsersInInstantMeetingError;
import com.jalretia.modules.chat.server.filters.EventFilter;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.CreateInstantMeetingOperation;
import com.jalretia.modules.chat.server.operations.InviteToRoom;
import com.jalretia.modules.chat.server.operations.LastMessageInfoOperationFactory;
import com.jalretia.modules.chat.server.operations.QueryLastReadArchiveFactory;
import com.jalretia.modules.chat.server.operations.ZxRegisterSoapSession;
import com.jalretia.modules.chat.server.room.RoomAccessor;
import com.jalretia.modules.chat.server.session.EventFilterAggregator;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.session.SoapEventFilter;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

public class ZxSoapCommandRegisterExternal extends SoapCommand
{
  /**
   * Helper built from the same parameters and event filter; this class uses it only to create the
   * set-status operation.
   */
  private final SoapCommandRegister        mSoapCommandRegister;
  private final SoapResponse               mSoapResponse;
  private final SoapEncoderFactory         mSoapEncoderFactory;
  private final SoapSessionFactory         mSoapSessionFactory;
  private final ZimbraContext              mZimbraContext;
  private final ZxChatProperties           mChatProperties;
  private final QueryLastReadArchiveFactory        mQueryArchiveFactory;
  private final UserProvider               mUserProvider;
  private final UserCapabilitiesProvider   mUserCapabilitiesProvider;
  private final Provisioning               mProvisioning;
  private final ConfigProvider             mConfigProvider;
  private final ServerHostSetProvider      mRoomServerHostSetProvider;
  private final LastMessageInfoOperationFactory mLastMessageInfoOperationFactory;
  private final ChatDbAddressConverter mSubdomainResolver;
  private final RoomAccessor mRoomAccessor;
  private final SoapEventFilter mSoapEventFilter;
  private final EmailTransport mEmailTransport;

  /**
   * Null until createOperationList runs; each call replaces it with a fresh random id, and
   * getSessionId reports the latest one.
   */
  private SessionUUID mSessionId;

  public ZxSoapCommandRegisterExternal(
      SoapResponse soapResponse,
      SoapEncoderFactory soapEncoderFactory,
      Map<String, String> parameters,
      SoapSessionFactory soapSessionFactory,
      Provisioning provisioning,
      ConfigProvider configProvider,
      ServerHostSetProvider roomServerHostSetProvider,
      ZimbraContext zimbraContext,
      ZxChatProperties chatProperties,
      QueryLastReadArchiveFactory queryArchiveFactory,
      UserProvider userProvider,
      UserCapabilitiesProvider userCapabilitiesProvider,
      LastMessageInfoOperationFactory lastMessageInfoOperationFactory,
      ChatDbAddressConverter subdomainResolver,
      RoomAccessor roomAccessor,
      SoapEventFilter soapEventFilter,
      EmailTransport emailTransport
  )
  {
    // The sender address comes from the "email" parameter; the helper below gets its own
    // SpecificAddress built from the same value.
    super(new SpecificAddress(parameters.get("email")), parameters);
    mSoapResponse = soapResponse;
    mSoapEncoderFactory = soapEncoderFactory;
    mSoapSessionFactory = soapSessionFactory;
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
    mRoomServerHostSetProvider = roomServerHostSetProvider;
    mZimbraContext = zimbraContext;
    mChatProperties = chatProperties;
    mQueryArchiveFactory = queryArchiveFactory;
    mUserProvider = userProvider;
    mUserCapabilitiesProvider = userCapabilitiesProvider;
    mLastMessageInfoOperationFactory = lastMessageInfoOperationFactory;
    mSubdomainResolver = subdomainResolver;
    mRoomAccessor = roomAccessor;
    mSoapEventFilter = soapEventFilter;
    mEmailTransport = emailTransport;

    mSoapCommandRegister = new SoapCommandRegister(
        soapResponse,
        soapEncoderFactory,
        new SpecificAddress(parameters.get("email")),
        parameters,
        soapSessionFactory,
        provisioning,
        zimbraContext,
        chatProperties,
        lastMessageInfoOperationFactory,
        mSoapEventFilter
    );

  }

  @Override
  public List<ChatOperation> createOperationList()
      throws MissingParameterException, InvalidParameterException, ChatException
  {
    // Origin wins over Host when present, so the meeting address is derived from the page's
    // origin; with no Origin header the Host value is used.
    String origin = mZimbraContext.getHttpServletRequest().getHeader("Origin");
    String domain = mZimbraContext.getHttpServletRequest().getHeader("Host");
    if (origin != null) {
      domain = origin;
    }

    SpecificAddress meetingAddress = CreateInstantMeetingOperation.buildAddress(domain, mSubdomainResolver, mParameterMap.get("meeting_id"));
    // Capacity rule: with 6 or more online addresses, only a caller whose bare address is already
    // online (a rejoin, for example from another resource) is admitted; anyone else gets
    // TooManyUsersInInstantMeetingError. With 5 online, every caller is admitted.
    if (mRoomAccessor.snapshotOnlineOriginalAddresses(meetingAddress).size() >= 6) {
      SpecificAddress address = new SpecificAddress(mParameterMap.get("email"));
      boolean rejoin = false;
      for (SpecificAddress onlineUser : mRoomAccessor.snapshotOnlineOriginalAddresses(meetingAddress)) {
        // Only the online entry has its resource stripped before it is compared with the address
        // built from the "email" parameter.
        if (onlineUser.withoutResource().equals(address)) {
          rejoin = true;
        }
      }
      if (!rejoin) {
        throw new TooManyUsersInInstantMeetingError(meetingAddress.withoutResource().toString());
      }
    }

    List<ChatOperation> operations = new ArrayList<ChatOperation>();

    // Generated before any operation is built, because the session registration, filter, status
    // change, archive query and invite all embed this id.
    mSessionId = SessionUUID.randomUUID();

    operations.add(
      new ZxRegisterSoapSession(mProvisioning, mConfigProvider, mSessionId, mSoapResponse, mSoapEncoderFactory, mRoomServerHostSetProvider, mSenderAddress, mSoapSessionFactory, mParameterMap.get("clientVersion"),
        new EventFilterAggregator(mSoapEventFilter, new EventFilter() {
          // Drops every event unless one of its target addresses equals the sender's bare address
          // with this session's id as resource, so the session receives only events aimed at that
          // exact resource. The result is combined with mSoapEventFilter by EventFilterAggregator.
          @Override
          public boolean isFiltered(Event event, SpecificAddress target, Session session) throws ChatException
          {
            // Rebuilt on every event and reads mSessionId at that moment, so a later
            // createOperationList call changes which address this filter matches.
            SpecificAddress specificAddress = new SpecificAddress(ZxSoapCommandRegisterExternal.this.mSenderAddress.withoutResource().toString(), mSessionId.toString());
            for (ChatAddress address : event.getTarget().getAddresses()) {
              if (address.equals(specificAddress)) {
                return false;
              }
            }
            return true;
          }
        }))
    );

    operations.add(mSoapCommandRegister.createSetStatusLoginOrLogout(mSessionId));
    // The first four optional arguments are left empty and the last is set to 0, keyed to this
    // session id.
    operations.add(mQueryArchiveFactory.create(mSessionId, Optional.sEmptyInstance, Optional.sEmptyInstance, Optional.sEmptyInstance, Optional.sEmptyInstance, Optional.of(0)));
    operations.add(mLastMessageInfoOperationFactory.create(mSenderAddress));
    // The caller invites itself: the sender is the inviter, and the invitee is the
    // session-specific address (bare sender plus session id), so this session joins the meeting
    // room found above.
    operations.add(new InviteToRoom(
      mProvisioning,
      mEmailTransport,
      RoomType.InstantMeeting,
      mSenderAddress,
      new SpecificAddress(mSenderAddress.withoutResource().toString(), mSessionId.toString()),
      meetingAddress,
      ""
    ));

    return operations;
  }

  /**
   * Returns null if createOperationList has not been called yet.
   */
  @VisibleForTesting
  public SessionUUID getSessionId()
  {
    return mSessionId;
  }
}
