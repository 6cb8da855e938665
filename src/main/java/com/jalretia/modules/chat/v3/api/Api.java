/*
 * Declares a single-method contract that turns one Request into one Answer, plus three groups of
 * String constants, each extending the same-named group in Team: Field holds key names, Value
 * holds literal values and status words, and Error holds error codes. Every constant is implicitly
 * public, static and final. Because each is a compile-time constant String, it is copied into any
 * class that reads it, so changing a value here means recompiling those classes as well.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;

import java.sql.SQLException;

/**
 * Extending Team makes Team's members part of Api and of every implementer. The nested Field,
 * Value and Error declared below hide Team's member types of the same names, so Api.Field names
 * the interface here, which still inherits every constant of Team.Field.
 */
public interface Api extends Team {
	/**
	 * This is the only abstract method, so Api can be implemented with a lambda or method
	 * reference. Implementations may declare fewer of these exceptions, but code calling through
	 * an Api reference must catch or declare each listed one that is checked, SQLException among
	 * them.
	 */
	Answer execute( final Request request ) throws TimeoutError, SQLException, ServiceUnavailableException, ForbiddenException, ContainerDecoderException;

	/**
	 * A constant declared here with the same name as one in Team.Field hides the inherited one
	 * when read through Api.Field. All other Team.Field constants stay reachable through this
	 * interface.
	 */
	interface Field extends Team.Field {
		String USER_INFO = "user_info";
		String SELECTED_API_VERSION = "selected_api_version";
		String EMAILS = "emails";
		/**
		 * The stored key carries an "ordered_" prefix that the constant name leaves out, so a text
		 * search for the key string will not turn up this name.
		 */
		String UNREAD_MESSAGE_IDS = "ordered_unread_message_ids";
		String CAPABILITIES = "capabilities";
		String ANONYMOUS = "anonymous";
		String DELETED = "deleted";
		String IMAGE_URL = "image_url";
		String AUTH_TOKEN = "auth_token";
		String LAST_READ = "last_read";
		String CONVERSATIONS = "conversations";
		String LAST_MESSAGE = "last_message";
		String DOWNLOAD_SECRET = "download_secret";
		String FILE_SIZE = "file_size";
		String TEXT_MESSAGE = "text_message";
		String QUERY = "query";
		String MORE_RESULTS_AVAILABLE = "more_results_available";
		String ONLY_INTERNAL = "only_internal";
		String TO = "to";
		String MORE_AVAILABLE = "more_available";
		String PUBLIC_API_URL = "public_api_url";
		String PUBLIC_WS_URL = "public_ws_url";
		String PUBLIC_MEET_NOW_URL = "public_meet_now_url";
		String PUBLIC_USER_ROOM_URL = "public_user_room_url";

		/**
		 * The constants from here down form a second run in the same namespace, so any new name
		 * must still differ from every name above and from those in Team.Field.
		 */
		String IMAGE_NAME = "image_name";
		String FIREBASE_TOKEN = "firebase_token";
		String MESSAGE_DATE = "message_date";
		String INVITED_BY = "invited_by";
		String CAN_CREATE_CONVERSATION = "can_create_conversation";
		String CAN_CREATE_GROUP = "can_create_group";
		String CAN_CREATE_SPACE = "can_create_space";
		String CAN_CREATE_INSTANT_MEETING = "can_create_instant_meeting";
		String CAN_SHARE_FILE = "can_share_file";
		String CAN_SEND_FILE = "can_send_file";
		/**
		 * The same string, "can_video_call", is also declared as Value.CAN_VIDEO_CALL, so the two
		 * constants compare equal even though they sit in different groups.
		 */
		String CAN_VIDEO_CALL = "can_video_call";
		String CAN_REPLY_TO_MESSAGES = "can_reply_to_messages";
		String CAN_FORWARD_MESSAGES = "can_forward_messages";
		String MAX_GROUP_MEMBERS = "max_group_members";
		String SPACE_ID = "space_id";
		String OWNERS = "owners";
		String USER_IDS = "user_ids";
		String MEMBER_ID = "member_id";
		String INVITED_USER_IDS = "invited_user_ids";
		String INVITED_USERS = "invited_users";
		String ONLY_REMOVE_JOIN = "only_remove_join";
		String KICKED_BY = "kicked_by";
		String KICKED_USER_IDS = "kicked_user_ids";
		String OVERWRITE = "overwrite";
		String INVITED_EMAILS = "invited_emails";
		String PRODUCT_NAME = "product_name";
		String PUBLIC_URL = "public_url";
		String CREATOR_ID = "creator_id";
		String CONTACT_RESULTS = "contact_results";
		String DISPLAY_NAME = "display_name";
		String FIRST_NAME = "first_name";
		String LAST_NAME = "last_name";
		String API_VERSION = "api_version";
		String API_NAME = "api_name";
		String PARTIAL = "partial";
		/**
		 * The key holds the name "http_status"; nothing in this interface constrains what is
		 * stored under it.
		 */
		String HTTP_STATUS = "http_status";
		String CONVERSATION_CREATOR = "conversation_creator";
		String HIDE_USER_PRESENCE = "hide_user_presence";
		String HIDE_MESSAGE_READS = "hide_message_reads";
		String DEVICE_ID = "device_id";
		String IS_VIDEOSERVER_ENABLED = "is_videoserver_enabled";
		String HAS_MEETING_ROOMS_FEATURE = "has_meeting_rooms_feature";
		String VERSION = "version";
		String AS_MODERATOR = "as_moderator";
		String PUBLIC_API_PATH = "public_api_path";
		String PUBLIC_WS_PATH = "public_ws_path";
		String PUBLIC_MEET_NOW_PATH = "public_meet_now_path";
		String PUBLIC_USER_ROOM_PATH = "public_user_room_path";
		String PUBLIC_LOGIN_PATH = "public_login_path";
		String EDIT_MESSAGE_TIME_LIMIT = "edit_message_time_limit";
		String REPLIED_TO = "replied_to";
		String DELETE_MESSAGE_TIME_LIMIT = "delete_message_time_limit";
		String FORWARD_TO = "forward_to";
		String ERRORS = "errors";
		String RTC_SESSION_DESCRIPTION = "rtc_session_description";
	}

	/**
	 * Several operations appear twice, once as a camelCase string and once as a snake_case string,
	 * such as DELETE_MESSAGES ("deleteMessages") and DELETE_MESSAGES_UNDERSCORE
	 * ("delete_messages"). The two strings differ, so an equality check against one form never
	 * matches the other.
	 */
	interface Value extends Team.Value {
		String UNKNOWN_EMAIL_ADDRESS = "unknown_email_address";
		String OK = "ok";
		String GET_USER_DETAILS = "getUserDetails";
		String CREATE_CONVERSATION = "createConversation";
		String GET_CONVERSATIONS = "getConversations";
		/**
		 * Its camelCase partner SEND_TEXT_MESSAGE is declared further down, and the two are
		 * separate strings.
		 */
		String SEND_TEXT_MESSAGE_UNDERSCORE = "send_text_message";
		String ADD_FILE_SHARE = "addFileShare";
		String GET_ATTACHMENT_INFO = "getAttachmentInfo";
		String SHARE_FILE_STORAGE = "share_file_storage";
		String BRIEFCASE = "briefcase";
		String DRIVE = "drive";
		String SEARCH_CONTACTS = "searchContacts";
		String CREATE_GROUP = "createGroup";
		String SET_STATUS = "setStatus";
		String CONVERSATION_CREATED = "conversation_created";
		/**
		 * Unlike ATTACHMENT_NOT_FOUND, which is "attachment_not_found", this holds the bare
		 * "not_found". A comparison against it therefore matches that bare word whatever item was
		 * missing.
		 */
		String MESSAGE_NOT_FOUND = "not_found";
		String ATTACHMENT_NOT_FOUND = "attachment_not_found";
		String WRITING = "writing";
		String PAUSED = "paused";
		String STOPPED = "stopped";
		String WRITING_STATUS = "writing_status";
		String SEND_MESSAGE_ACK = "send_message_ack";
		String INVALID_CONVERSATION_TYPE = "invalid_conversation_type";
		String SET_CONVERSATION_NAME = "setConversationName";
		String SET_CONVERSATION_TOPIC = "setConversationTopic";
		String LEAVE_CONVERSATION = "leaveConversation";
		String ZIMBRA_TOKEN = "zimbra_token";
		String CREATE_SPACE = "createSpace";
		String CREATE_CHANNEL = "createChannel";
		String INVALID_NAME = "invalid_name";
		String PAYLOAD_TOO_LARGE = "payload_too_large";
		String CONVERSATION_OWNER_CHANGED = "conversation_owner_changed";
		String NOT_ALLOWED = "not_allowed";
		String USER_IS_NOT_A_MODERATOR = "user_is_not_a_moderator";
		String USER_IS_NOT_A_MEMBER = "user_is_not_a_member";
		String USER_IS_NOT_IN_THE_QUEUE = "user_is_not_in_the_queue";
		String CREATOR_IS_NOT_A_MEMBER = "creator_is_not_a_member";
		String USER_CANNOT_JOIN_THE_CONVERSATION = "user_cannot_join_the_conversation";
		String USER_CANNOT_CHANGE_THE_TOPIC = "user_cannot_change_the_topic";
		String GROUP_IS_FULL = "group_is_full";
		String CONFLICT = "conflict";
		String ADD_CONVERSATION_OWNER = "addConversationOwner";
		String REMOVE_CONVERSATION_OWNER = "removeConversationOwner";
		String SEND_WEBRTC_DATA = "send_webrtc_data";
		String UNKNOWN_USER_ID = "unknown_user_id";
		String ANONYMOUS_ACCESS = "anonymous_access";
		String NOT_OWNER = "not_owner";
		String KICK_FROM_CONVERSATION = "kickFromConversation";
		String REGISTER_FIREBASE_TOKEN = "register_firebase_token";
		String CONVERSATION_DELETED = "conversation_deleted";
		String CREATE_INSTANT_MEETING = "createInstantMeeting";
		/**
		 * ALREADY_EXISTS and MEETING_ALREADY_EXISTS are distinct strings, so code checking for one
		 * does not catch the other.
		 */
		String ALREADY_EXISTS = "already_exists";
		String MEETING_ALREADY_EXISTS = "meeting_already_exists";
		String LAST_OWNER_CANNOT_LEAVE_ROOM = "last_owner_cannot_leave_room";
		String LAST_OWNER_CANNOT_LEAVE_SPACE = "last_owner_cannot_leave_space";
		String GET_MESSAGE = "getMessage";
		String TEAM_PRO = "team_pro";
		String TEAM_BASIC = "team_basic";
		String CONNECT = "connect";
		String CAN_BE_INVITED_TO_SPACE = "can_be_invited_to_space";
		/**
		 * This string is equal to Field.CAN_VIDEO_CALL, described above.
		 */
		String CAN_VIDEO_CALL = "can_video_call";
		String SEND_FILE = "sendFile";
		String SEND_TEXT_MESSAGE = "sendTextMessage";
		String DRIVE_QUOTA_EXCEEDED = "drive_quota_exceeded";
		String DRIVE_SIZE_EXCEEDED = "drive_size_exceeded";
		String INVALID_ANSWER_TYPE = "invalid_answer_type";
		String DELETE_MESSAGES = "deleteMessages";
		String FORWARD_MESSAGE = "forwardMessage";
		String EDIT_MESSAGE = "editMessage";
		String RESOLVE_ROOM_LINK = "resolveRoomLink";
		String RESOLVE_USER_ROOM_LINK = "resolveUserRoomLink";
		String MUTE_CONVERSATION = "muteConversation";
		String CLEAR_CONVERSATION = "clearConversation";
		String MEETING_MUTE_USER = "meeting_mute_user";
		String MEETING_AUDIO_OFFER = "meeting_audio_offer";
		String MEETING_VIDEO_INPUT_ANSWER = "meeting_video_input_answer";
		String MEETING_VIDEO_INPUT_RESTART = "meeting_video_input_restart";
		String MEETING_SELF_MUTE_CONTROL = "meeting_self_mute_control";
		String MEETING_SCREEN_ANSWER = "meeting_screen_answer";
		String MEETING_CLOSE_SCREEN = "meeting_close_screen";
		String DELETE_USER_PICTURE = "deleteUserPicture";
		String DELETE_MESSAGES_UNDERSCORE = "delete_messages";
		String FORWARD_MESSAGE_UNDERSCORE = "forward_message";
		String EDIT_MESSAGE_UNDERSCORE = "edit_message";
		String MUTE_CONVERSATION_UNDERSCORE = "mute_conversation";
		String CLEAR_CONVERSATION_UNDERSCORE = "clear_conversation";
		/**
		 * CREATE_MEETING through GET_MEETING_UNDERSCORE alternate between camelCase and snake_case
		 * forms of the same names, and each spelling is its own constant.
		 */
		String CREATE_MEETING = "createMeeting";
		String CREATE_MEETING_UNDERSCORE = "create_meeting";
		String CLOSE_MEETING_UNDERSCORE = "close_meeting";
		String CLOSE_MEETING = "closeMeeting";
		String GET_MEETING = "getMeeting";
		String GET_MEETING_UNDERSCORE = "get_meeting";
		String REFRESH_MEETING_SESSION_UNDERSCORE = "refresh_meeting_session";
		String RESET_ROOM_HASH = "resetRoomHash";
		String RESET_USER_ROOM_HASH = "resetUserRoomHash";
		String CREATE_USER_ROOM = "createUserRoom";
		String CHECK_MEETING_EMAIL = "checkMeetingEmail";
		String AUDIT_QUEUED_USER = "auditQueuedUser";
		String AUDIT_QUEUED_USER_UNDERSCORE = "audit_queued_user";
		String LEAVE_QUEUE = "leaveQueue";
		/**
		 * This is the last of the camelCase and snake_case pairs. Adding a spelling for an
		 * existing name means declaring a separate constant, as the pairs above do.
		 */
		String LEAVE_QUEUE_UNDERSCORE = "leave_queue";
	}

	/**
	 * Inside Api's body, the simple name Error now refers to this interface instead of
	 * java.lang.Error, so the built-in class must be written out in full there. The package
	 * segment in the ContainerDecoderException import is part of a qualified name and is not
	 * affected.
	 */
	interface Error extends Team.Error {
		String UNSUPPORTED_AUTH_METHOD = "unsupported_auth_method";
		String CLIENT_TOO_OLD = "client_too_old";
		String SERVER_TOO_OLD = "server_too_old";
		String INVALID_CREDENTIALS = "invalid_credentials";
		String NOT_ENABLED = "not_enabled";
		String CANNOT_DELETE_ATTACHMENT = "cannot_delete_attachment";
		String MESSAGE_TOO_OLD = "message_too_old";
		/**
		 * The stored code is "error_while_deleting_attachment", which has more words than the
		 * constant name suggests.
		 */
		String ERROR_DELETING_ATTACHMENT = "error_while_deleting_attachment";
		String USER_NOT_FOUND = "user_not_found";
	}
}
