/*
 * Turns one chat SOAP request, given as a map of string parameters, into a SoapCommand for the
 * caller to run. The constructor stores the per-request values (sender, Zimbra context,
 * parameters, response) and the injected services, builds a fallback SoapParser from the same
 * request, then calls setupCommands to fill a map from action names to small factories. parse
 * checks the license, reads the "action" parameter and either runs the matching factory or hands
 * the request to the fallback parser. Which actions this class handles itself depends on whether a
 * sender address was supplied at construction.
 */
package com.jalretia.modules.chat.server.parsing;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.properties.LdapChatProperties;
import com.jalretia.modules.chat.properties.ZxChatProperties;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.ParserException;
import com.jalretia.modules.chat.server.operations.LastMessageInfoOperationFactory;
import com.jalretia.modules.chat.server.operations.QueryArchiveFactory;
import com.jalretia.modules.chat.server.operations.QueryLastReadArchiveFactory;
import com.jalretia.modules.chat.server.room.PassiveRoomResolverDestination;
import com.jalretia.modules.chat.server.room.RoomAccessor;
import com.jalretia.modules.chat.server.session.SoapEventFilter;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.command.SoapCommand;
import com.jalretia.modules.chat.server.soap.command.SoapCommandJingle;
import com.jalretia.modules.chat.server.soap.command.SoapCommandMessageReceived;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandChannelCreate;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandGroupCreate;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandInstantMeetingCreate;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRegister;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRegisterExternal;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRoomDestroy;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRoomInvite;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRoomLeave;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRoomSetTopic;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandRoomSubscribe;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandSendMessage;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandSpaceCreate;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

public class ZxSoapParser implements Parser
{
    /**
     * Action names are matched exactly and case-sensitively against the request's "action" value,
     * so "Register_Session" would not match and would go to the fallback parser.
     */
    public static final String ACTION_LOGIN                 = "register_session";
    public static final String ACTION_LOGIN_GUEST           = "instant_meeting_register_session";
    public static final String ACTION_JINGLE                = "jingle";

    public static final String ACTION_GROUP_CREATE          = "group_create";
    public static final String ACTION_GROUP_INVITE          = "group_invite";
    public static final String ACTION_GROUP_LEAVE           = "group_leave";
    public static final String ACTION_GROUP_SET_TOPIC       = "group_set_topic";

    public static final String ACTION_CHANNEL_CREATE        = "channel_create";
    public static final String ACTION_CHANNEL_INVITE        = "channel_invite";
    public static final String ACTION_CHANNEL_LEAVE         = "channel_leave";
    public static final String ACTION_CHANNEL_SET_TOPIC     = "channel_set_topic";
    public static final String ACTION_CHANNEL_SUBSCRIBE     = "channel_subscribe";
    /**
     * The kick, archive and delete actions here and the space ones below have no creator in
     * setupCommands, so requests naming them are always handed to the fallback SoapParser.
     */
    public static final String ACTION_CHANNEL_KICK          = "channel_kick";
    public static final String ACTION_CHANNEL_ARCHIVE       = "channel_archive";
    public static final String ACTION_CHANNEL_DELETE        = "channel_delete";

    public static final String ACTION_SPACE_CREATE          = "space_create";
    public static final String ACTION_SPACE_INVITE          = "space_invite";
    public static final String ACTION_SPACE_LEAVE           = "space_leave";
    public static final String ACTION_SPACE_SET_TOPIC       = "space_set_topic";
    public static final String ACTION_SPACE_KICK            = "space_kick";
    public static final String ACTION_SPACE_ARCHIVE         = "space_archive";
    public static final String ACTION_SPACE_DELETE          = "space_delete";
    public static final String ACTION_SPACE_CHANGE_ACL      = "space_change_acl";

    /**
     * Unlike the constants above these are private, but they are registered in setupCommands like
     * the public ones.
     */
    private static final String ACTION_INSTANT_MEETING_CREATE    = "instant_meeting_create";
    private static final String ACTION_INSTANT_MEETING_INVITE    = "instant_meeting_invite";
    private static final String ACTION_INSTANT_MEETING_DESTROY   = "instant_meeting_destroy";
    private static final String ACTION_INSTANT_MEETING_SET_TOPIC = "instant_meeting_set_topic";

    /**
     * Filled once, by setupCommands during construction, and only read afterwards by parse. At
     * most 22 entries are added (1 guest entry plus 21 that need a sender); with the capacity of
     * 32 and HashMap's default load factor of 0.75 the resize threshold is 24, so the map never
     * grows.
     */
    private final HashMap<String, CommandCreator> mCommandCreatorMap;

    /**
     * Fallback for any action with no entry in mCommandCreatorMap; it is built from the same
     * request values, so it sees the same parameters and writes to the same response.
     */
    private final SoapParser mSoapParser;

    private final Provisioning mProvisioning;
    private final SoapEncoderFactory mSoapEncoderFactory;
    private final SoapSessionFactory mSoapSessionFactory;
    private final ZxChatProperties             mChatProperties;
    private final SoapResponse mSoapResponse;
    /**
     * The whole map, including the "action" entry itself, is what each creator receives as its
     * command parameters.
     */
    private final Map<String,String> mParameterMap;
    private final ChatDbAddressConverter       mSubdomainResolver;
    private final ConfigProvider               mConfigProvider;
    private final ServerHostSetProvider        mRoomServerHostSetProvider;
    private final PassiveRoomResolverDestination    mPassiveRoomResolverDestination;
    private final QueryLastReadArchiveFactory mQueryLastReadArchiveFactory;
    private final Clock                        mClock;
    private final UserProvider mUserProvider;
    private final UserCapabilitiesProvider     mUserCapabilitiesProvider;
    private final LastMessageInfoOperationFactory mLastMessageInfoOperationFactory;
    /**
     * Read with getValue only when a registration command is actually created, not when its
     * creator is registered.
     */
    private final Optional<ZimbraContext> mZimbraContext;
    private final RoomAccessor                mRoomAccessor;
    private final SoapEventFilter              mSoapEventFilter;
    private final EmailTransport               mEmailTransport;
    private final EmailMessageFactory          mEmailMessageFactory;
    private final LicenseManager mLicenseManager;
    /**
     * Only assigned in the constructor; setupCommands reads it once to decide which actions to
     * register.
     */
    private Optional<SpecificAddress> mSender;

    @Inject
    public ZxSoapParser(
        @Assisted("senderAddress") Optional<SpecificAddress> sender,
        @Assisted("zimbraContext") Optional<ZimbraContext> zimbraContext,
        @Assisted("channel") Optional<Channel> channel,
        @Assisted("parameterMap") Map<String, String> parameterMap,
        @Assisted("soapResponse") SoapResponse soapResponse,
        ChatDbAddressConverter subdomainResolver,
        Provisioning provisioning,
        ConfigProvider configProvider,
        SoapEncoderFactory soapEncoderFactory,
        SoapSessionFactory soapSessionFactory,
        LdapChatProperties ldapChatProperties,
        ZxChatProperties zxChatProperties,
        ActivityManager activityManager,
        ServerHostSetProvider roomServerHostSetProvider,
        PassiveRoomResolverDestination passiveRoomResolverDestination,
        Clock clock,
        QueryArchiveFactory queryArchiveFactory,
        QueryLastReadArchiveFactory queryLastReadArchiveFactory,
        UserProvider userProvider,
        UserCapabilitiesProvider userCapabilitiesProvider,
        LastMessageInfoOperationFactory lastMessageInfoOperationFactory,
        RoomAccessor roomAccessor,
        SoapEventFilter soapEventFilter,
        EmailTransport emailTransport,
        EmailMessageFactory emailMessageFactory,
        LicenseManager licenseManager
    )
    {
        // mSender must be set before setupCommands runs, because that method reads it to choose
        // which creators to add.
        mSender = sender;
        mParameterMap = parameterMap;
        mSubdomainResolver = subdomainResolver;
        mConfigProvider = configProvider;
        mRoomServerHostSetProvider = roomServerHostSetProvider;
        mPassiveRoomResolverDestination = passiveRoomResolverDestination;
        mQueryLastReadArchiveFactory = queryLastReadArchiveFactory;
        mUserProvider = userProvider;
        mUserCapabilitiesProvider = userCapabilitiesProvider;
        mLastMessageInfoOperationFactory = lastMessageInfoOperationFactory;
        mZimbraContext = zimbraContext;
        mRoomAccessor = roomAccessor;
        mSoapEventFilter = soapEventFilter;
        mEmailTransport = emailTransport;
        mEmailMessageFactory = emailMessageFactory;
        mLicenseManager = licenseManager;
        // channel, ldapChatProperties, activityManager and queryArchiveFactory are used only here,
        // by the fallback parser; the commands created in this class do not take them.
        mSoapParser = new SoapParser(
            sender,
            zimbraContext, channel,
            parameterMap, soapResponse,
            provisioning,
            soapEncoderFactory,
            soapSessionFactory,
            ldapChatProperties,
            activityManager,
            clock,
            queryArchiveFactory,
            mUserCapabilitiesProvider,
            mLastMessageInfoOperationFactory, mSoapEventFilter
        );
        mClock = clock;
        mProvisioning = provisioning;
        mSoapEncoderFactory = soapEncoderFactory;
        mSoapSessionFactory = soapSessionFactory;
        mChatProperties = zxChatProperties;
        mSoapResponse = soapResponse;
        // Must be created before setupCommands, which writes into it.
        mCommandCreatorMap = new HashMap<>(32);
        // Runs last, after every field the creators read has been assigned, although those fields
        // are only dereferenced later when parse calls a creator.
        setupCommands();
    }

    /**
     * Each creator is an anonymous class that reads this parser's fields at create time, so every
     * command shares the same response, services and sender. Calling this again would just replace
     * each entry with an equivalent creator, because HashMap.put overwrites existing keys.
     */
    void setupCommands()
    {
        // Guests register through the external command, which is available even without a sender
        mCommandCreatorMap.put(ACTION_LOGIN_GUEST, new CommandCreator()
        {
            @Override
            public SoapCommand create(Map<String, String> commandParameters)
            {
                // Guest registration is the only creator that takes the subdomain resolver, the
                // room accessor and the email transport together. It gets no sender address,
                // unlike the ZxSoapCommandRegister below.
                return new ZxSoapCommandRegisterExternal(
                    mSoapResponse,
                    mSoapEncoderFactory,
                    commandParameters,
                    mSoapSessionFactory,
                    mProvisioning,
                    mConfigProvider,
                    mRoomServerHostSetProvider,
                    mZimbraContext.getValue(),
                    mChatProperties,
                    mQueryLastReadArchiveFactory,
                    mUserProvider,
                    mUserCapabilitiesProvider,
                    mLastMessageInfoOperationFactory,
                    mSubdomainResolver,
                    mRoomAccessor,
                    mSoapEventFilter,
                    mEmailTransport
                );
            }
        });

        // With no sender, the map holds only the guest entry, so every other action, including
        // register_session and send_message, goes to mSoapParser.parse() instead of the commands
        // below.
        if (mSender.hasValue())
        {
            // A final local captured by every creator below; all of them therefore use the sender
            // as it was at construction.
            final SpecificAddress mSenderAddress = mSender.getValue();
            // Registration for a known sender. Like the guest path it writes to the shared
            // SoapResponse and reads the Zimbra context only when the command is built.
            mCommandCreatorMap.put(ACTION_LOGIN, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRegister(
                        mSoapResponse,
                        mSoapEncoderFactory,
                        mSenderAddress,
                        commandParameters,
                        mSoapSessionFactory,
                        mProvisioning,
                        mConfigProvider,
                        mRoomServerHostSetProvider,
                        mZimbraContext.getValue(),
                        mChatProperties,
                        mQueryLastReadArchiveFactory,
                        mUserProvider,
                        mUserCapabilitiesProvider,
                        mLastMessageInfoOperationFactory,
                        mSoapEventFilter
                    );
                }
            });

            // The sender and the raw parameter map are the only inputs, so any checks on the
            // jingle payload happen inside the command.
            mCommandCreatorMap.put(ACTION_JINGLE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new SoapCommandJingle(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            // These two keys are written as literals rather than through the constants above.
            mCommandCreatorMap.put("notify_msg_received", new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new SoapCommandMessageReceived(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            mCommandCreatorMap.put("send_message", new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // The only creator that takes the Clock, passed along with the shared
                    // response.
                    return new ZxSoapCommandSendMessage(
                        mSoapResponse,
                        mSenderAddress,
                        commandParameters,
                        mClock);
                }
            });

            mCommandCreatorMap.put(ACTION_GROUP_CREATE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Group creation takes the room server host set but, unlike space and channel
                    // creation, no passive room resolver.
                    return new ZxSoapCommandGroupCreate(
                        mSenderAddress,
                        commandParameters,
                        mRoomServerHostSetProvider
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_GROUP_INVITE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // The same invite command serves groups, spaces, channels and instant
                    // meetings; only the RoomType argument changes between them.
                    return new ZxSoapCommandRoomInvite(
                        mProvisioning,
                        mEmailTransport,
                        mEmailMessageFactory,
                        mRoomAccessor,
                        mSenderAddress,
                        commandParameters,
                        RoomType.Group
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_GROUP_LEAVE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Leave commands get no RoomType, so group, space and channel leave build the
                    // same command from the sender and parameters alone.
                    return new ZxSoapCommandRoomLeave(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_GROUP_SET_TOPIC, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Set-topic is likewise built identically for groups, spaces, channels and
                    // instant meetings.
                    return new ZxSoapCommandRoomSetTopic(mSenderAddress, commandParameters);
                }
            });

            mCommandCreatorMap.put(ACTION_SPACE_CREATE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Space creation is the only room creation that takes both the subdomain
                    // resolver and the passive room resolver.
                    return new ZxSoapCommandSpaceCreate(
                        mSenderAddress,
                        commandParameters,
                        mSubdomainResolver,
                        mRoomServerHostSetProvider,
                        mPassiveRoomResolverDestination
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_SPACE_INVITE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomInvite(
                        mProvisioning,
                        mEmailTransport,
                        mEmailMessageFactory,
                        mRoomAccessor,
                        mSenderAddress,
                        commandParameters,
                        RoomType.Space
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_SPACE_LEAVE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomLeave(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_SPACE_SET_TOPIC, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomSetTopic(mSenderAddress, commandParameters);
                }
            });

            mCommandCreatorMap.put(ACTION_CHANNEL_CREATE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Channel creation takes only the passive room resolver, not the room server
                    // host set used for groups and spaces.
                    return new ZxSoapCommandChannelCreate(
                        mSenderAddress,
                        commandParameters,
                        mPassiveRoomResolverDestination
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_CHANNEL_INVITE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomInvite(
                        mProvisioning,
                        mEmailTransport,
                        mEmailMessageFactory,
                        mRoomAccessor,
                        mSenderAddress,
                        commandParameters,
                        RoomType.Channel
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_CHANNEL_LEAVE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomLeave(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_CHANNEL_SET_TOPIC, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomSetTopic(mSenderAddress, commandParameters);
                }
            });

            mCommandCreatorMap.put(ACTION_CHANNEL_SUBSCRIBE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Subscribe exists only for channels here and always passes RoomType.Channel;
                    // it takes the email transport but not the message factory or room accessor
                    // used by invite.
                    return new ZxSoapCommandRoomSubscribe(
                        mProvisioning,
                        mEmailTransport,
                        mSenderAddress,
                        commandParameters,
                        RoomType.Channel
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_INSTANT_MEETING_CREATE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Instant meeting creation also writes to the shared SoapResponse, like
                    // registration and send_message.
                    return new ZxSoapCommandInstantMeetingCreate(
                        mSoapResponse,
                        mSenderAddress,
                        commandParameters,
                        mRoomServerHostSetProvider,
                        mSubdomainResolver,
                        mRoomAccessor,
                        mProvisioning
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_INSTANT_MEETING_INVITE, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomInvite(
                        mProvisioning,
                        mEmailTransport,
                        mEmailMessageFactory,
                        mRoomAccessor,
                        mSenderAddress,
                        commandParameters,
                        RoomType.InstantMeeting
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_INSTANT_MEETING_DESTROY, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    // Instant meetings are destroyed rather than left; no other room type has a
                    // destroy entry in this map.
                    return new ZxSoapCommandRoomDestroy(
                        mSenderAddress,
                        commandParameters
                    );
                }
            });

            mCommandCreatorMap.put(ACTION_INSTANT_MEETING_SET_TOPIC, new CommandCreator()
            {
                @Override
                public SoapCommand create(Map<String, String> commandParameters)
                {
                    return new ZxSoapCommandRoomSetTopic(mSenderAddress, commandParameters);
                }
            });
        }
    }

    /**
     * Each call builds a fresh command; this method does not run it.
     */
    @Override
    public SoapCommand parse() throws ParserException, ShutdownChat
    {
        // Checked before anything else, so with an invalid license even a request with no action
        // ends in ShutdownChat rather than ParserException.
        if (!mLicenseManager.getLicense().isValid())
        {
            throw new ShutdownChat();
        }

        final String evAction = mParameterMap.get("action");

        // isBlank treats null, "" and whitespace-only values alike: a missing "action" key or
        // action="   " both end here. A value like " send_message" with a leading space is not
        // blank, matches no key and goes to the fallback parser.
        if (StringUtils.isBlank(evAction))
        {
            throw new ParserException("Missing attribute [" + "action" + "] from request");
        }

        // Example: action="channel_kick" has no entry, so the fallback parser handles it;
        // action="send_message" with a sender present returns a ZxSoapCommandSendMessage, but
        // without a sender the same action also falls back.
        if (!mCommandCreatorMap.containsKey(evAction))
        {
            return mSoapParser.parse();
        }
        else
        {
            CommandCreator creatorCreator = mCommandCreatorMap.get(evAction);
            // The full parameter map is passed unchanged, so the command sees the same "action"
            // value that selected it.
            return creatorCreator.create(mParameterMap);
        }
    }
}
