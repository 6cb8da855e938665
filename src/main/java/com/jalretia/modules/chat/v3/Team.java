/*
 * Gathers the chat module's shared constants into nested constant interfaces. They hold string
 * keys for message fields, string values for types, statuses and outcomes, error strings, fixed
 * identifiers and paths, configuration limits, analytics names and the ranges of supported API
 * versions. There are no methods or mutable fields: every field in an interface is implicitly
 * public static final. Fields set from constant expressions are copied into the class files of
 * code that reads them, so changing one means recompiling those readers. Fields built with
 * Duration calls or Arrays.asList are instead evaluated when their nested interface is first
 * initialized.
 */
package com.jalretia.modules.chat.v3;

import com.jalretia.modules.chat.server.events.EventType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Declares nothing but nested interfaces, which are implicitly public and static, so callers reach
 * them as Team.Field, Team.Value and so on without creating any instance.
 */
public interface Team {



  /**
   * Key names for entries in exchanged payloads; each constant's value, not its Java name, is what
   * appears on the wire, so renaming a constant is harmless but changing its string alters the
   * protocol.
   */
  static interface Field {

    /**
     * Most keys are snake_case, but several below are camelCase (licenseId, fieldViolations,
     * messagesMoved and others), and lookups must match each value exactly, including case.
     */
    String TYPE = "type";
    String FROM = "from";
    String LAST_SEEN = "last_seen";
    String PRESENCE = "presence";
    String ID = "id";
    String STATUS_MESSAGE = "status_message";
    String IMAGE_UPDATE = "image_update";
    String ADDRESS = "address";
    String GROUP_ADDRESS = "group_address";
    String JOINED_TIMESTAMP = "joined_timestamp";
    String LEFT_TIMESTAMP = "left_timestamp";
    String CLEAR_CONVERSATION_TIMESTAMP = "clear_conversation_timestamp";
    String BANNED = "banned";
    String CAN_ACCESS_ARCHIVE = "can_access_archive";
    String CHANNEL_NAME = "channel_name";
    String TOPIC = "topic";
    String IS_INVITE_ONLY = "is_invite_only";
    String ORIGIN_USER_ID = "origin_user_id";
    String USER_ID = "user_id";
    String MIN_API_VERSION = "min_api_version";
    String MAX_API_VERSION = "max_api_version";
    String MAX_SUITE_API_VERSION = "max_suite_api_version";
    String BODY = "body";
    String TO_SERVER = "to_server";
    String FROM_SERVER = "from_server";
    String STATUS = "status";
    String CONVERSATION_ID = "conversation_id";
    String ACTIVE_SESSIONS = "active_sessions";
    String STARTED_DATE = "started_date";
    String ICE_SERVERS = "ice_servers";
    String TEMPORARY_CLIENT_MEETING_ID = "temporary_client_meeting_id";
    String MEETING = "meeting";
    String MEETING_ID = "meeting_id";
    String URLS = "urls";
    String USERNAME = "username";
    String CREDENTIAL = "credential";
    String PARTICIPANTS = "participants";
    String DURATION = "duration";
    String ANONYMOUS_USER_ID = "anonymous_user_id";
    String SERVER = "server";
    String DATE = "date";
    String EDITED = "edited";
    String CONVERSATION_TYPE = "conversation_type";
    String MESSAGE = "message";
    String MESSAGE_ID = "message_id";
    String MESSAGE_IDS = "message_ids";
    String MEMBERS = "members";
    String FILE_NAME = "file_name";
    String CONTENT_TYPE = "content_type";
    String DESCRIPTION = "description";
    String PARENT_ID = "parent_id";
    String NAME = "name";
    String ERROR = "error";
    String TOKEN = "token";
    String EXPIRES_IN = "expires_in";
    String LICENSE_ID = "licenseId";
    String PROJECT = "project";
    String MESSAGES = "messages";
    String CONVERSATION_TITLE = "conversation_title";
    String TEXT = "text";
    String DATA = "data";
    String MAX_NUM_MESSAGES = "max_num_messages";
    String SORT = "sort";
    String REQUESTER_SESSION_ID = "requester_session_id";
    String IS_PING = "is_ping";
    String TO_SESSION = "to_session";
    String ONLY_ADD_JOIN = "only_add_join";
    String EMAIL = "email";
    /**
     * The value begins with two underscores, which any code matching this key must include.
     */
    String DEBUG_INFO = "__debug_info";
    String COOKIE = "cookie";
    String EXPIRE_ON = "expire_on";
    String PASSWORD = "password";
    String SIZE = "size";
    String CREATION_DATE = "creation_date";
    String DETAILS = "details";
    String FIELD = "field";
    String FIELD_VIOLATIONS = "fieldViolations";
    String FROM_SESSION = "from_session";
    String ANSWER = "answer";
    String SESSION_ID = "session_id";
    String RESULTS = "results";
    String USER_DETAILS = "user_details";
    /**
     * This and the following camelCase keys up to ROOM_FAILED belong together; note that
     * ROOM_INVOLVED maps to "totalRoomInvolved", so search by value, not by constant name, when
     * tracing it.
     */
    String MESSAGES_MOVED = "messagesMoved";
    String MESSAGES_DELETED = "messagesDeleted";
    String ACK_MOVED = "ackMoved";
    String MUTES_MOVED = "mutesMoved";
    String CLEARS_MOVED = "clearsMoved";
    String CURRENT_ROOM_NAME = "currentRoomName";
    String ROOM_MOVED = "roomMoved";
    String ROOM_INVOLVED = "totalRoomInvolved";
    String ROOM_FAILED = "roomFailed";
    /**
     * The key is the two-letter string "ok", distinct from any status value in Value.
     */
    String OK = "ok";
    String FORWARDED_FROM = "forwarded_from";
    String DESTINATION = "destination";
    String ERRORS = "errors";
    String TEMPORARY_CLIENT_MESSAGE_ID = "temporary_client_message_id";
    String SDP = "sdp";
    String TARGET_SESSION_ID = "target_session_id";
    String MUTED = "muted";
    String MUTED_BY = "muted_by";
    String TALKING = "talking";
    String RTC_SESSION_DESCRIPTION = "rtc_session_description";
    String DESIDERATA = "desiderata";
    String WEBCAM = "webcam";
    String AUDIO_MUTED = "audio_muted";
    String WEBCAM_CONNECTED = "webcam_connected";
    String AUDIO_CONNECTED = "audio_connected";
    String CONNECTIONS = "connections";
    String TRACK_MAP = "track_map";
    String VIDEO_IN_CONNECTED = "video_in_connected";
    String SCREEN_CONNECTED = "screen_connected";
    String SCREEN = "screen";
    String SPACE_ID = "space_id";
    String OWNER = "owner";
    String IS_MUTED = "is_muted";
    String NOTIFICATION_STATUS = "notification_status";
    String CACHE = "cache";
    String LAST_CLEAR_DATE = "last_clear_date";
    String SHOW_MESSAGES = "show_messages";
    String TARGET_TYPE = "target_type";
    String SCHEDULED = "scheduled";
    String STARTED_AT = "started_at";
    String WITH_WEBCAM = "with_webcam";
    String WITH_AUDIO = "with_audio";
    String MUTED_BY_USER_ID = "muted_by_user_id";
    String MUTED_BY_SESSION_ID = "muted_by_session_id";
    String UNMUTED_BY_USER_ID = "unmuted_by_user_id";
    String UNMUTED_BY_SESSION_ID = "unmuted_by_session_id";
    String EXTRA_INFO = "extra_info";
    String MESSAGES_INFO = "messages_info";
    String HASH = "hash";
    String DOMAIN = "domain";
    String CREATOR = "creator";
    String ROOM_ID = "room_id";
    String TYPE_OF_ANSWER = "type_of_answer";
    String IS_LICENSED = "is_licensed";
    String TEMPORARY = "temporary";
    String AUTO_JOIN = "auto_join";
    String DESTINATION_URL ="destination_url";
    String ACCEPTED = "accepted";
    String QUEUED_MEMBERS = "queued_members";
    String MEETING_ROOMS_FEATURES = "meeting_rooms_features";


  }

  /**
   * String values that sit under the keys in Field: type names, request and event names, sort
   * orders, statuses and outcome codes; several repeat strings already used as Field keys, such as
   * "answer", "password", "destination" and "accepted".
   */
  static interface Value {

    String ONLINE = "online";
    String ACCOUNT_IN_MAINTENANCE_MODE = "account_in_maintenance_mode";
    String OFFLINE = "offline";
    String USER_PRESENCE = "user_presence";
    String EVENT = "event";
    String GROUP = "group";
    String CHANNEL = "channel";
    String SPACE = "space";
    String CHANGE_PASSWORD = "must_change_password";
    String INSTANT_MEETING = "instant_meeting";
    String USER_ROOM_TYPE = "user_room";
    String INTERNAL_EVENT = "internal_event";
    String REQUEST = "request";
    /**
     * API_ANSWER and ANSWER both hold "answer", so an equality test against either one matches the
     * same incoming value and cannot tell the two apart.
     */
    String API_ANSWER = "answer";
    String ANSWER = "answer";
    String STARTED = "started";
    String NOT_YET_STARTED = "not_yet_started";
    String NOT_FOUND = "not_found";
    String MEETING_NOT_FOUND = "meeting_not_found";
    String MEETING_CLIENT_NOT_FOUND = "meeting_client_not_found";
    String SESSION_ALREADY_JOINED = "session_already_joined";
    String MEETING_JOINED = "meeting_joined";
    String REMOVE_ANONYMOUS_USER = "remove_anonymous_user";
    /**
     * Request names like this one use camelCase while event names use snake_case; code comparing
     * incoming names must use the exact constant rather than normalizing case.
     */
    String DELETE_CONVERSATION = "deleteConversation";
    String NEW_MEETING = "new_meeting";
    String MEETING_SESSION_LIST = "meeting_session_list";
    String MEETING_CLOSED = "meeting_closed";
    String NEW_MESSAGE = "new_message";
    String EDITED_MESSAGE = "edited_message";
    /**
     * The pair SINGLE and GROUP, together with CHANNEL and SPACE above, gives the string forms of
     * conversation kinds.
     */
    String SINGLE = "single";
    String PREVIEW_READY = "preview_ready";
    String GET_CONVERSATION = "getConversation";
    String NEW_CONVERSATION = "new_conversation";
    String MESSAGE_ACK = "message_ack";
    String SEND_WRITING_STATUS = "send_writing_status";
    /**
     * MOST_RECENT_FIRST and MOST_RECENT_LAST are the two sort strings defined here.
     */
    String MOST_RECENT_FIRST = "most_recent_first";
    String GET_HISTORY = "getHistory";
    String MEETING_STARTED = "meeting_started";
    String MEETING_ENDED = "meeting_ended";
    String LEAVE_MEETING = "leave_meeting";
    String JOIN_MEETING = "join_meeting";
    String WEBRTC_DATA = "webrtc_data";
    String INVITE_TO_CONVERSATION = "inviteToConversation";
    String LOGIN = "login";
    String GET_IMAGE = "getImage";
    /**
     * Hyphenated, unlike INSTANT_MEETING's "instant_meeting"; this form matches the last segment
     * of Constants.REFERER_ANONYMOUS_INSTANT_MEETING, while MEET_NOW and USER_ROOM below match the
     * ends of MEET_NOW_PATH and USER_ROOM_PATH.
     */
    String MEETING = "instant-meeting";
    String MEET_NOW = "meet-now";
    /**
     * Differs from USER_ROOM_TYPE ("user_room") only by hyphen versus underscore, so the two
     * cannot be swapped in comparisons.
     */
    String USER_ROOM = "user-room";
    String BAD_REQUEST = "bad_request";
    String UPLOAD_USER_PICTURE = "uploadUserPicture";
    String UPLOAD_CONVERSATION_PICTURE = "uploadConversationPicture";
    String LOGOUT = "logout";
    String GET_PREVIEW = "getPreview";
    String DOWNLOAD_FILE = "downloadFile";
    String PASSWORD = "password";
    String CONVERSATION_NAME_MODIFIED = "conversation_name_modified";
    String NEW_ANONYMOUS_USER = "new_anonymous_user";
    String REMOVE_CONVERSATION = "remove_conversation";
    String TRUNCATED = "truncated";
    String TEXT = "text";
    String JOIN_CONVERSATION = "joinConversation";
    String MOST_RECENT_LAST = "most_recent_last";
    /**
     * Contains a dot, unlike the other values here, so it does not follow the snake_case pattern
     * used elsewhere in this interface.
     */
    String MESSAGE_TOKEN = "message.token";
    String INTERNAL_ANSWER = "internal_answer";
    String INTERNAL_REQUEST = "internal_request";
    String INTERNAL_ERROR = "internal_error";
    String FILE_SHARE = "file_share";
    String MOVE_ROOM_SPACE_RECEIVER = "move_room_space_receiver";
    String MOVE_ROOM_CHANNEL_RECEIVER = "move_room_channel_receiver";
    String MOVE_ROOM_NEGOTIATION_RECEIVER = "move_room_negotiation_receiver";
    String MOVE_ROOM_GROUP_RECEIVER = "move_room_group_receiver";
    String CONVERSATION_MEMBER_JOINED = "conversation_member_joined";
    String CONVERSATION_MEMBER_LEFT = "conversation_member_left";
    String CONVERSATION_NAME_CHANGED = "conversation_name_changed";
    String CONVERSATION_TOPIC_CHANGED = "conversation_topic_changed";
    String CONVERSATION_PICTURE_CHANGED = "conversation_picture_changed";
    String CONVERSATION_MEMBER_KICKED = "conversation_member_kicked";
    String CONVERSATION_MUTED = "conversation_muted";
    String CONVERSATION_CLEARED = "conversation_cleared";
    String SEND_MEETING_ANSWER = "send_meeting_answer";
    String MEETING_ANSWERED = "meeting_answered";
    String DESTINATION = "destination";
    String CONVERSATION_TAKEOVER = "conversation_takeover";
    /**
     * The constant is named DELETED but its string is "deleted_message".
     */
    String DELETED = "deleted_message";
    String MEETING_AUDIO_ANSWER = "meeting_audio_answer";
    String MEETING_WEBCAM_OFFER = "meeting_webcam_offer";
    String MEETING_WEBCAM_ANSWER = "meeting_webcam_answer";
    String MEETING_VIDEO_INPUT_OFFER = "meeting_video_input_offer";
    String MEETING_USER_TALKING = "meeting_user_talking";
    /**
     * CENTRALIZED_MEETING and P2P_MEETING are the two meeting-mode strings defined here.
     */
    String CENTRALIZED_MEETING = "centralized";
    String P2P_MEETING = "p2p";
    String MEETING_SESSION_CONNECTION_STATUS = "meeting_session_connection_status";
    String MEETING_SELF_CONNECTION_STATUS = "meeting_self_connection_status";
    String MEETING_SESSION_DESIDERATA = "meeting_session_desiderata";
    String MEETING_CLOSE_WEBCAM = "meeting_close_webcam";
    String MEETING_MUTED = "meeting_muted";
    String MEETING_SCREEN_OFFER = "meeting_screen_offer";
    String MEETING_CLOSE_SCREEN = "meeting_close_screen";
    String ACTIVE = "active";
    String MUTED = "muted";
    String PENDING = "pending";
    String ACCEPTED = "accepted";
    String REJECTED = "rejected";
    String PING = "ping";
    String PONG = "pong";
    String FLUSHED = "flushed";
    String CLEAR_CONVERSATION_RECORD = "clear_conversation_record";
    String CONVERSATIONS_MESSAGES_CLEANUP = "conversationsMessagesCleanup";
    String REMOVE_CLEAR_CONVERSATION_TIMESTAMP = "removeClearConversationTimestamp";
    String MEETING_MEMBER_JOINED = "meeting_member_joined";
    String MEETING_MEMBER_LEFT = "meeting_member_left";
    String MEETING_MEMBER_DISCONNECTED = "meeting_member_disconnected";
    String MEETING_MEMBER_KICKED = "meeting_member_kicked";
    String AUDIO_OFFERED  = "audio_offered";
    String WEBCAM_OFFERED  = "webcam_offered";
    String SCREEN_OFFERED  = "screen_offered";
    String WEBCAM_CLOSED  = "webcam_closed";
    String SCREEN_CLOSED  = "screen_closed";
    String USER_MUTED = "user_muted";
    String USER_UNMUTED = "user_unmuted";
    String USER_TALKING = "user_talking";
    String MEETING_STATE = "meeting_state";
    String AUDIO_CONNECTION_STATUS = "audio_connection_status";
    String WEBCAM_CONNECTION_STATUS = "webcam_connection_status";
    String SCREEN_CONNECTION_STATUS = "screen_connection_status";
    String USER_SESSION_ID = "user_session_id";
    /**
     * The values from here on form a set of outcome and failure codes sent as strings; each is
     * lowercase snake_case, and USER_ALREADY_HAS_PERSONAL_ROOM's value adds an "a" that its name
     * lacks.
     */
    String SERVICE_UNAVAILABLE = "service_unavailable";
    String VIDEOSERVER_NOT_CONFIGURED = "videoserver_not_configured";
    String VIDEOSERVER_UNAVAILABLE = "videoserver_unavailable";
    String VIDEOSERVER_NOT_FOUND = "videoserver_not_found";
    String MEETING_ROOMS_FEATURES_NOT_SUPPORTED = "meeting_rooms_features_not_supported";
    String FORBIDDEN = "forbidden";
    String MEETING_ID_NOT_FOUND = "meeting_id_not_found";
    String ROOM_TYPE_NOT_FOUND = "room_type_not_found";
    String ROOM_NOT_FOUND = "room_not_found";
    String SERVER_NOT_FOUND = "server_not_found";
    String USER_NOT_FOUND = "user_not_found";
    String USER_RESPONSE_NOT_FOUND = "user_response_not_found";
    String ROOM_INFO_NOT_FOUND = "room_info_not_found";
    String HASH_COULD_NOT_BE_DECODED = "hash_could_not_be_decoded";
    String USER_ALREADY_HAS_PERSONAL_ROOM = "user_already_has_a_personal_room";
    String USER_ROOM_HASH_RESET = "user_room_hash_reset";
    String ROOM_HASH_RESET = "room_hash_reset";
    String MEETING_ANSWER = "meeting_answer";
    String MEETING_DISMISSED = "meeting_dismissed";
    String OPERATION_NOT_ALLOWED = "operation_not_allowed";
    String REQUESTER_IS_NOT_A_PRO_USER = "requester_is_not_a_pro_user";
    String USER_JOINED_ROOM = "user_joined_room";
    String CONVERSATION_NOT_FOUND = "conversation_not_found";
    String QUEUED_USER_ADDED = "queued_user_added";
    String QUEUED_USER_LEFT = "queued_user_left";
    String QUEUED_USER_ACCEPTED = "queued_user_accepted";
    String QUEUED_USER_REJECTED = "queued_user_rejected";
    String QUEUE_CLOSED = "queue_closed";
    /**
     * The only value in this interface with a capital letter, so case-sensitive comparisons
     * against it need that exact case.
     */
    String SUITE = "Suite";





  }

  /**
   * Mixes two styles: snake_case codes (UNKNOWN_INTERNAL_API, BAD_INTERNAL_REQUEST) and full
   * human-readable sentences, so code that parses error codes should not expect the sentence forms
   * to follow any pattern.
   */
  static interface Error {

    String UNKNOWN_INTERNAL_API = "unknown_internal_api";
    String SERVER_NOT_FOUND = "Cannot find server";
    String SERVER_NOT_ENABLED = "Server not enabled to store chat rooms";
    String NO_SERVER_ENABLED = "No server has the attribute roomChatEnabled set to true, therefore the operation cannot continue.";
    String BAD_INTERNAL_REQUEST = "bad_internal_request";

  }

  /**
   * Fixed identifiers, URL path prefixes, template directories and file names; the path constants
   * start with a slash, and the email and image directories also end with one, so a file name can
   * be appended directly.
   */
  static interface Constants {

    /**
     * Both identifiers are written as surrogate-pair escapes, so each is a two-char Java string;
     * length checks and substring operations on it count two chars, not one.
     */
    String SINGLE_CHAT_IDENTIFIER = "\ud83d\udc64";
    String GROUP_CHAT_IDENTIFIER = "\ud83d\udc65";
    String ZIMLET_TEAM = "com_jalretia_team_modern";
    String ZIMLET_TEAM_CLASSIC = "com_jalretia_team_classic";
    String ZIMLET_TEAM_CLASSIC_STAGING = "com_jalretia_team_classic_staging";
    String ZIMLET_CONNECT_MODERN = "com_zimbra_connect_modern";
    String ZIMLET_CONNECT_CLASSIC = "com_zimbra_connect_classic";
    String ZIMLET_CONNECT_CLASSIC_STAGING = "com_zimbra_connect_classic_staging";
    /**
     * Ends with a slash, unlike MEET_NOW_PATH and USER_ROOM_PATH, so prefix matching against it
     * requires the trailing slash.
     */
    String REFERER_ANONYMOUS_INSTANT_MEETING = "/zx/team/instant-meeting/";
    String MEET_NOW_PATH = "/zx/team/meet-now";
    String USER_ROOM_PATH = "/zx/team/user-room";
    String HTML_EMAIL_PATH = "/html/chat/v3/";
    String TEXT_EMAIL_PATH =  "/txt/chat/v3/";
    /**
     * Sits under HTML_EMAIL_PATH, so the logo and icon file names below resolve inside the HTML
     * template tree when appended here.
     */
    String IMAGES_EMAIL_PATH =  "/html/chat/v3/images/";
    String CONNECT_LOGO_FILENAME = "logo-connect.png";
    String TEAM_LOGO_FILENAME = "logo-team.png";
    String MEETING_ICON_FILENAME = "cam-icon.png";
    String SPACE_CHANNEL_ICON_FILENAME = "icon-space-channels-1x.png";
    String PUBLIC_LOGIN_URL = "public_login_url";

  }

  /**
   * Configuration values fixed at compile or class-initialization time; the Duration and
   * Collection members are not compile-time constants and are built once when this interface is
   * initialized.
   */
  static interface Config {

    /**
     * Settings used with the video server's WebSocket connection.
     */
    static interface VideoServer {

      String WS_SUBPROTOCOL = "janus-protocol";
      /**
       * Built with a Duration call, so it is evaluated at initialization rather than inlined; the
       * result is 1000 ms.
       */
      long VIDEO_SERVER_REQUEST_TIMEOUT = Duration.ofMillis(1000).toMillis();

      /**
       * Maximum WebSocket frame aggregated length.
       */
      int MAX_VIDEOSERVER_WS_FRAME_AGGREGATED_LENGTH = 1_048_576; // 1MB buffer

    }

    /**
     * 1000 * 60 is computed in int arithmetic and widened to long, giving 60000 ms; the product is
     * far below the int limit, so no overflow occurs.
     */
    long sUploadTimeoutMs = 1000 * 60; // 1 minute
    int  sMessageTextLengthLimit = 4096;
    /**
     * Duration.ofSeconds(20).toMillis() yields 20000 ms, stored as a plain long rather than a
     * Duration, unlike the lifetimes below.
     */
    long sChatWebsocketPingInterval = Duration.ofSeconds(20).toMillis();
    /**
     * sDuplicatedTemporaryIdCacheLifetime and sDuplicatedTemporaryIdSize describe the same cache
     * by name, one as a time span and one as a count of 50000 entries.
     */
    Duration sDuplicatedTemporaryIdCacheLifetime =Duration.ofMinutes(20);
    Duration sConversationCacheLifetime = Duration.ofMinutes(10);
    /**
     * The timeout is 20 seconds and the cleanup interval is 25 seconds; both stay Duration
     * objects, so callers pick their own unit when converting.
     */
    Duration sMeetingSessionsTimeout = Duration.ofSeconds(20);
    Duration sMeetingSessionsCleanupInterval = Duration.ofSeconds(25);
    long sDuplicatedTemporaryIdSize = 50000;
    int sGetHistoryMaxNumberOfMessages = 50;
    /**
     * 1024 * 256 equals 262144, the same limit as sUserPictureMaxFileSize below.
     */
    long sConversationPictureMaxFileSize = 1024 * 256;
    long sUserPictureMaxFileSize = 1024 * 256;
    int sMaxUnreadMessageCount = 99;
    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException. The edit and delete lists hold EventType enum values, while
     * the reply and forward lists hold Value strings, so each check must compare with the matching
     * kind.
     */
    Collection<EventType> sAllowedEditMessageTypes = Arrays.asList(EventType.Message, EventType.SharedFile);
    /**
     * Holds the strings "text" and "file_share"; a contains check with an EventType would never
     * match, since the elements are Strings.
     */
    Collection<String> sAllowedReplyMessageTypes = Arrays.asList(Value.TEXT, Value.FILE_SHARE);
    Collection<EventType> sAllowedDeleteMessageTypes = Arrays.asList(EventType.Message, EventType.SharedFile);
    Collection<String> sAllowedForwardMessageTypes = Arrays.asList(Value.TEXT, Value.FILE_SHARE);
    /**
     * Each array holds the empty string and the literal four-letter string "null". A Java null
     * reference is a different value, and an array lookup does not treat it as equal to either
     * entry.
     */
    String[] sAnonymousUsersNamesBlacklist = { "", "null" };
    String[] sAnonymousUsersEmailsBlacklist = { "", "null" };


  }

  /**
   * Names and values used for analytics reporting; ID_SITE_VALUE_TEAM is a String, not an int, so
   * it is passed as text.
   */
  static interface Analytic {

    String TEAM_BACKEND = "TeamBackend";
    String ID_SITE_VALUE_TEAM = "1";
    String DIMENSION_1 = "dimension1";
    String TEAM_VIDEO_SERVER = "team_video_server";
    String IS_VIDEO_SERVER_REGISTERED = "is_video_server_registered";
    String TEAM_API_VERSION = "team_api_version";
    String API_VERSION_FIRST = "api_version_first";
    String API_VERSION_LAST = "api_version_last";
    String TEAM_MEETING_TIMESTAMP = "team_meeting_timestamp";
    String IS_MEETING_SCHEDULED = "is_meeting_scheduled";
    String MEETING_STARTING_TIMESTAMP = "meeting_starting_timestamp";
    String MEETING_ENDING_TIMESTAMP = "meeting_ending_timestamp";
    String MEETING_DURATION = "meeting_duration";

  }

  /**
   * Public API version numbers form the inclusive range FIRST to LAST, 1 to 18; V1 is an alias of
   * FIRST.
   */
  static interface ApiVersion {

    int FIRST = 1;
    int V1 = FIRST;
    int V2 = 2;
    int V3 = 3;
    int V4 = 4;
    int V5 = 5;
    int V6 = 6;
    int V7 = 7;
    int V8 = 8;
    int V9 = 9;
    int V10 = 10;
    int V11 = 11;
    int V12 = 12;
    int V13 = 13;
    int V14 = 14;
    int V15 = 15;
    int V16 = 16;
    int V17 = 17;
    int V18 = 18;
    /**
     * LAST points at V18 by name, so adding a version means adding its constant and moving LAST to
     * it, or range checks against LAST will reject the new version.
     */
    int LAST = V18;

  }

  /**
   * Internal API versions are numbered independently of ApiVersion and run from 1 to 6 inclusive.
   */
  static interface InternalApiVersion {

    int FIRST = 1;
    int V1 = FIRST;
    int V2 = 2;
    int V3 = 3;
    int V4 = 4;
    int V5 = 5;
    int V6 = 6;
    /**
     * As in ApiVersion, LAST must be moved whenever a newer internal version constant is added.
     */
    int LAST = V6;

  }

}
