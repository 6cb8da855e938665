/*
 * Collects the strings and integers the Drive module shares: message type names, message field
 * keys, database column and table names, index and search keys, and option names. Every field here
 * is implicitly public, static and final, and both nested interfaces are implicitly static. Code
 * reads them as DriveConstants.X, or uses them unqualified by implementing the interface. Several
 * constants hold the same string value, so a value alone does not tell which constant produced it.
 */
package com.jalretia.modules.drive;

/**
 *  Interface that holds the constants shared by the Drive module.
 * */
public interface DriveConstants {

    /**
     * The local root ids ("LOCAL_ROOT", "LOCAL_CHAT_ROOT") differ from the root names below
     * ("ROOT", "CHAT_ROOT"), so a lookup by id and a lookup by name must each use its own
     * constant.
     */
    String LOCAL_ROOT_ID = "LOCAL_ROOT";
    String LOCAL_CHAT_ROOT_ID = "LOCAL_CHAT_ROOT";
    /**
     * "ROOT" is also the second entry of ROOT_ALIASES, and "CHAT_ROOT" is the second entry of both
     * chat alias arrays.
     */
    String LOCAL_ROOT_NAME = "ROOT";
    String LOCAL_CHAT_ROOT_NAME = "CHAT_ROOT";
    /**
     * The chat type values are lower case, while the first entries of CHAT_ROOT_ALIASES_CONNECT
     * and CHAT_ROOT_ALIASES_TEAM are capitalized ("Connect", "Team"). Matching one against the
     * other therefore needs a case-insensitive comparison.
     */
    String CHAT_TYPE_CONNECT = "connect";
    String CHAT_TYPE_TEAM = "team";

    /**
     * These values are lower snake case, unlike the upper-case root ids above.
     */
    String TYPE_LOCAL = "local";
    String TYPE_LOCAL_CHAT = "local_chat";

    /**
     * Each alias array is one instance held in a final field, so every reader sees the same array
     * object.
     */
    String[] ROOT_ALIASES = {"DriveHome", "ROOT"};
    String[] CHAT_ROOT_ALIASES_TEAM = {"Team", "CHAT_ROOT"};
    String[] CHAT_ROOT_ALIASES_CONNECT = {"Connect", "CHAT_ROOT"};

    /* Message Types */
    String TYPE_API_VERSION = "ApiVersion";
    String TYPE_API_VERSION_RANGE = "ApiVersionRange";

    String TYPE_USER_CAPABILITIES = "UserCapabilities";

    /**
     * The supported range runs from V_FIRST = 7 to V_LAST = 10 inclusive, which is four values.
     * V_FIRST equals V7, and V_LAST is defined through V10. Adding a version therefore needs its
     * own constant and V_LAST repointed to it.
     */
    interface DriveAPIVersion {
        int V_FIRST = 7;
        int V7 = 7;
        int V8 = 8;
        int V9 = 9;
        int V10 = 10;
        int V_LAST = V10;
    }

    /**
     * V1 through V10 map to the integers 1 to 10. Unlike DriveAPIVersion there is no first or last
     * alias, so code that needs the newest schema version has to name the constant directly.
     */
    interface DbVersion {
        int V1 = 1;
        int V2 = 2;
        int V3 = 3;
        int V4 = 4;
        int V5 = 5;
        int V6 = 6;
        int V7 = 7;
        int V8 = 8;
        int V9 = 9;
        int V10 = 10;
    }

    String TYPE_NODE_BASE_DETAILS_RESPONSE = "NodeBaseDetailsResponse";


    String TYPE_LIST_ROOTS_RESPONSE = "ListRootsResponse";
    String TYPE_LIST_ROOTS_REQUEST = "ListRootsRequest";

    String TYPE_UPLOAD_ATTACHMENT_RESPONSE = "UploadAttachmentResponse";
    /**
     * The value has no "Response" suffix, so a match must use the literal
     * "UploadAttachmentWithMimeParts" rather than a string built from the constant name.
     */
    String TYPE_UPLOAD_ATTACHMENT_WITH_MIME_PART_RESPONSE = "UploadAttachmentWithMimeParts";
    String FIELD_MIME_PARTS_MAP = "mimePartsMap";
    String TYPE_LIST_REQUEST = "ListRequest";
    String TYPE_LIST_COUNT_REQUEST = "ListCountRequest";
    String TYPE_LIST_COUNT_RESPONSE = "ListCountResponse";
    String TYPE_INIT_ACCOUNT_SESSION_REQUEST = "InitAccountSessionRequest";
    String TYPE_INIT_LINK_SESSION_REQUEST = "InitLinkSessionRequest";
    String TYPE_CREATE_FOLDER_REQUEST = "CreateFolderRequest";
    String TYPE_RESPONSE_END = "ResponseEnd";
    String TYPE_USER_DETAILS_REQUEST = "UserDetailsRequest";
    String TYPE_USER_DETAILS_RESPONSE = "UserDetailsResponse";
    String TYPE_NODE_DETAILS_REQUEST = "NodeDetailsRequest";
    String TYPE_NODE_DETAILS_RESPONSE = "NodeDetailsResponse";
    String TYPE_COPY_REQUEST = "CopyNodeRequest";
    String TYPE_MOVE_REQUEST = "MoveNodeRequest";
    String TYPE_MARK_FOR_DELETION_REQUEST = "MarkForDeletionRequest";
    String TYPE_UNMARK_FOR_DELETION_REQUEST = "UnMarkForDeletionRequest";
    String TYPE_SHARED_NODE = "SharedNode";
    String TYPE_DELETE_REQUEST = "DeleteRequest";
    String TYPE_IMPORT_REQUEST = "ImportRequest";
    String TYPE_DELETE_BRIEFCASE_REQUEST = "DeleteBriefcaseRequest";
    String TYPE_FEEDBACK_RESPONSE = "FeedbackResponse";
    String TYPE_STAR_REQUEST = "StarRequest";

    String TYPE_UPSERT_LINK_REQUEST = "UpsertLinkRequest";
    String TYPE_UPSERT_LINK_RESPONSE = "UpsertLinkResponse";
    String TYPE_GET_LINK_REQUEST = "GetLinkRequest";
    String TYPE_GET_LINK_RESPONSE = "GetLinkResponse";
    String TYPE_REMOVE_LINK_REQUEST = "RemoveLinkRequest";
    String TYPE_REMOVE_LINK_RESPONSE = "RemoveLinkResponse";

    String TYPE_UPSERT_SHARE_REQUEST = "UpsertShareRequest";
    String TYPE_GET_ALL_SHARE_REQUEST = "GetAllShareRequest";
    String TYPE_SHARES_WITH_REQUEST = "SharedWithRequest";
    String TYPE_REMOVE_SHARE_REQUEST = "RemoveShareRequest";
    String TYPE_SHARES_WITH_RESPONSE = "SharedWithResponse";

    /**
     * These values do not follow the PascalCase of the request and response names above: "upload",
     * "download" and "downloadPreview" are lower camel case, and "add_version" uses an underscore.
     * "getQuota" and "cleanup" below are the same, so each comparison is against the literal
     * value.
     */
    String TYPE_UPLOAD = "upload";
    String TYPE_ADD_VERSION = "add_version";
    String TYPE_DOWNLOAD = "download";
    String TYPE_DOWNLOAD_PREVIEW = "downloadPreview";
    String TYPE_UPLOAD_EMAIL_ATTACHMENT_AS_NODE_REQUEST = "UploadEmailAttachmentAsNodeRequest";
    String TYPE_UPLOAD_EMAIL_ATTACHMENT_AS_NODE_RESPONSE = "UploadEmailAttachmentAsNodeResponse";
    String TYPE_SEND_NODE_AS_EMAIL_ATTACHMENT_REQUEST = "SendNodeAsEmailAttachmentRequest";
    String TYPE_ATTACH_NODE_TO_EMAIl_REQUEST = "AttachNodeToEmailRequest";
    String TYPE_UPLOAD_ATTACHMENT = "UploadAttachment";

    String TYPE_INFO_REQUEST = "InfoRequest";
    String TYPE_UPDATE_INFO_REQUEST = "UpdateNodeInfoRequest";
    String TYPE_DOWNLOAD_PREVIEW_REQUEST = "DownloadPreviewRequest";
    String TYPE_DELETE_PREVIEW_REQUEST = "DeletePreviewRequest";
    String TYPE_PREVIEW_READY_RESPONSE = "PreviewReadyResponse";

    String TYPE_INDEX_REQUEST = "IndexRequest";
    String TYPE_SEARCH_REQUEST = "SearchRequest";
    String TYPE_RESET_REQUEST = "ResetRequest";

    String TYPE_GET_ACL_REQUEST = "GetACLRequest";
    String TYPE_GET_ACL_RESPONSE = "GetACLResponse";
    String TYPE_ERROR_RESPONSE = "ErrorResponse";

    String TYPE_XSERVER_MESSAGE = "XServerReply";
    String TYPE_NOTIFY_USER = "notifyUser";
    String TYPE_AUTHORIZATION_REQUEST = "AuthorizationRequest";
    String TYPE_AUTHORIZATION_RESPONSE = "AuthorizationResponse";
    String TYPE_LIST_VERSIONS_REQUEST = "ListVersionsRequest";
    String TYPE_LIST_VERSIONS_RESPONSE = "ListVersionsResponse";
    String TYPE_LIST_VERSIONS_EVENT = "ListVersionsEvent";
    String TYPE_PURGE_VERSIONS_REQUEST = "PurgeVersionsRequest";
    String TYPE_PURGE_VERSIONS_RESPONSE = "PurgeVersionsResponse";
    String TYPE_DELETE_VERSION_REQUEST = "DeleteVersionRequest";
    String TYPE_DELETE_VERSION_RESPONSE = "DeleteVersionResponse";
    String TYPE_RESTORE_VERSION_REQUEST = "RestoreVersionRequest";
    String TYPE_RESTORE_VERSION_RESPONSE = "RestoreVersionResponse";
    String TYPE_CLEANUP = "cleanup";
    String TYPE_UPDATE_VERSION_REQUEST = "UpdateVersionRequest";
    String TYPE_UPDATE_VERSION_RESPONSE = "UpdateVersionResponse";


    String TYPE_GET_QUOTA = "getQuota";
    String TYPE_GET_CHAT_ATTACHMENT_INFO = "getChatAttachmentInfo";
    /**
     * "type" is also the value of SEARCH_FIELD_TYPE, so the two keys coincide as strings.
     */
    String FIELD_TYPE = "type";

    /* Message generic fields */
    String FIELD_NODE_ID = "nodeId";
    String FIELD_PARENT_NODE_ID = "parentNodeId";
    String FIELD_NODE_TYPE = "nodeType";
    String FIELD_NAME = "name";
    /**
     * The marked-for-deletion key is the bare word "deleted", the same string as
     * SEARCH_FIELD_DELETED.
     */
    String FIELD_MARKED_AS_DELETED = "deleted";
    String FIELD_TOMBSTONE = "tombstone";
    String FIELD_DELETED_PERMANENTLY = "deletedPermanently";
    String FIELD_OWNER_ID = "ownerId";
    String FIELD_IS_PERSONAL = "isPersonal";
    String FIELD_ROOTS = "roots";
    String FIELD_REQUEST_ID = "requestId";
    String FIELD_LIMIT = "limit";
    String FIELD_OFFSET = "offset";
    String FIELD_ORDER_BY = "orderBy";
    String FIELD_DESCRIPTION = "description";
    String FIELD_ERROR = "error";
    String FIELD_MIME_TYPE = "mimeType";
    String FIELD_SIZE = "size";
    String FIELD_DIGEST = "digest";
    String FIELD_COMPRESSED = "compressed";
    String FIELD_LAST_EDITOR_ID = "lastUpdateEditorId";

    /* LIST Response Fields. */
    String FIELD_FOLDERS = "folders";
    String FIELD_DELETED_FOLDERS = "deletedFolders";
    String FIELD_FILES = "files";
    String FIELD_DELETED_FILES = "deletedFiles";
    String FIELD_LAST_UPDATE = "lastUpdate";
    String FIELD_NODE_IDS = "nodeIds";
    String FIELD_USER_IDS = "userIds";

    /* USER */
    String FIELD_USER_ID = "userId";
    String FIELD_USER_TYPE = "userType";
    String FIELD_DISPLAY_NAME = "displayName";
    String FIELD_CREATION_DATE = "creationDate";
    String FIELD_CREATOR_ID = "creatorId";
    String FIELD_VOLUME_ID = "volumeId";
    String FIELD_PREVIEW_HIT_TIMESTAMP = "hitTimestamp";

    /* Version management fields */
    String FIELD_VERSION = "version";
    String FIELD_MAX_API_VERSION = "maxApiVersion";
    String FIELD_MIN_API_VERSION = "minApiVersion";
    String FIELD_REQUESTED_API_VERSION = "requestedApiVersion";
    String FIELD_VERSIONS = "versions";
    String FIELD_KEEP_FOREVER = "keepForever";
    String FIELD_OPTIONS = "options";

    //Product fields
    String FIELD_STAR = "star";
    String FIELD_COLOR = "color";
    String FIELD_EXTRA = "extra";

    /**
     * "destinationNodeId" and FIELD_TARGET_NODE_ID's "targetNodeId" are distinct keys, even though
     * both names point at a second node.
     */
    String FIELD_DESTINATION_NODE_ID = "destinationNodeId";
    String FIELD_IGNORE_AUTOSAVE_OVERWRITE = "ignoreAutosaveOverwrite";
    String FIELD_SCORE = "score";
    String FIELD_QUERY = "query";
    String FIELD_PASSWORD = "password";

    /* Stats*/
    String FIELD_INDEX_STATUS = "indexStatus";
    String FIELD_INDEX_TYPE = "indexType";
    String FIELD_INDEX_STATS_DOCUMENTS = "indexStatsDocuments";
    String FIELD_INDEX_STATS_DELETED_DOCUMENTS = "indexStatsDeletedDocuments";


    /* Notification Service fields*/
    String FIELD_REQUESTER = "requester";
    String FIELD_NEW_NODE = "newNode";
    String FIELD_ACL = "acl";
    String FIELD_ACL_PARENT = "aclParent";
    String FIELD_ACL_DIRECT = "aclDirect";
    String FIELD_FILE = "file";
    String FIELD_TARGET = "target";
    String FIELD_TARGET_NAME = "targetName";
    String FIELD_TARGET_ID = "targetId";
    String FIELD_TARGET_TYPE = "targetType";
    String FIELD_TARGET_NODE_ID = "targetNodeId";
    String FIELD_OUTPUT = "output";
    String FIELD_ACTION = "action";
    String FIELD_EXCEPTION = "exception";
    String FIELD_PREVIEW = "preview";
    //Sharing
    String FIELD_SHARED = "shared";
    String FIELD_LINKED = "linked";
    String FIELD_SHARE_DATE = "shareDate";
    String FIELD_SHARE_EXPIRE_DATE = "shareExpireDate";
    String FIELD_LINK = "link";
    String FIELD_PUBLIC_LINK = "publicLink";
    String FIELD_LINK_EXPIRE_DATE = "linkExpireDate";
    String FIELD_LINK_DATE = "linkDate";
    String FIELD_LEVEL = "level";
    String FIELD_DELETE = "delete";
    String FIELD_IS_AUTOSAVE = "isAutosave";
    String FIELD_NAME_CONFLICT_STRATEGY = "nameConflictStrategy";
    String FIELD_ACCOUNT = "account";
    /* Account Service fields */
    String FIELD_ACCOUNT_ID = "accountId";
    String FIELD_PAYLOAD = "payload";
    String FIELD_AUTHORIZATION = "authorization";
    String FIELD_SUCCESS = "success";
    String FIELD_EXPIRE_DATE = "expireDate";
    /* Notification section */
    String FIELD_NOTIFICATIONS = "notifications";
    /* Publish section */
    String FIELD_PUBLIC = "public";
    String FIELD_MAX_FILE_SIZE = "maxFileSize";
    String FIELD_SHARE_PUBLIC_LINK_ENABLED = "sharePublicLinkEnabled";
    String FIELD_VALUE = "value";
    /* Share section */
    String FIELD_SHARES = "shares";
    /**
     * "owner" is also the value of SEARCH_FIELD_OWNER.
     */
    String FIELD_OWNER = "owner";
    String FIELD_MESSAGE_ID = "messageId";
    String FIELD_MIME_PART_ID = "mimePartId";

    /* Health check */
    String FIELD_SERVER = "server";

    /* Warnings */
    String FIELD_WARNINGS = "warnings";

    /* User Preferences */
    String FIELD_MAX_VERSION_DAYS = "maxVersionRetentionTime";
    String FIELD_MAX_VERSION_NUMBER = "maxVersionNumber";

    String FIELD_TIMESTAMP = "timestamp";
    String FIELD_REVISION_VERSION = "version";
    String FIELD_CHAT_ENABLED = "chatEnabled";
    String FIELD_CHAT_TYPE = "chatType";
    /**
     * "parent_root" is snake case, unlike the camel-case keys around it. Its database counterparts
     * are split into DB_PARENT_ROOT_ID and DB_PARENT_ROOT_NAME.
     */
    String FIELD_PARENT_ROOT = "parent_root";


    String FIELD_ATTACHMENT_ID = "attachmentId";
    String FIELD_BRIEFCASE_ITEM_COUNTER = "briefcaseItemCounter";
    String FIELD_BRIEFCASE_SIZE = "briefcaseSize";
    String FIELD_BRIEFCASE_BIGGEST_SIZE = "briefcaseBiggestSize";
    String FIELD_BRIEFCASE_HIDDEN_ITEMS = "briefcaseHiddenItems";
    String FIELD_MAILBOX_QUOTA = "accountQuota";
    String FIELD_MAILBOX_SIZE = "mailboxSize";
    String FIELD_CONVERSATION_ID = "conversationId";

/* DB fields */
    String DB_NODE_ID = "NODE_ID";
    String DB_OWNER_ID = "OWNER_ID";
    String DB_USER_ID = "USER_ID";
    String DB_NODE_TYPE = "NODE_TYPE";
    String DB_ITEM_TYPE = "ITEM_TYPE";
    String DB_NAME = "NAME";
    String DB_FOLDER_ID = "FOLDER_ID";
    String DB_DESCRIPTION = "DESCRIPTION";
    String DB_INDEX_STATUS = "INDEX_STATUS";
    String DB_CREATION_TIMESTAMP = "CREATION_TIMESTAMP";
    String DB_UPDATED_TIMESTAMP = "UPDATED_TIMESTAMP";
    String DB_DELETED = "DELETED";
    String DB_TOMBSTONE = "TOMBSTONE";
    String DB_CREATOR_ID = "CREATOR_ID";
    String DB_EDITOR_ID = "EDITOR_ID";
    String DB_MIME_TYPE = "MIME_TYPE";
    String DB_SIZE = "SIZE";
    String DB_DIGEST = "DIGEST";
    String DB_COMPRESSED = "COMPRESSED";
    String DB_TIMESTAMP = "TIMESTAMP";
    String DB_HIT_TIMESTAMP = "HIT_TIMESTAMP";
    String DB_VOLUME_ID = "VOLUME_ID";
    String DB_VERSION = "VERSION";
    //Product fields
    String DB_STAR = "STAR";
    String DB_COLOR = "COLOR";
    String DB_EXTRA = "EXTRA";
    //Sharing
    String DB_SHARED = "SHARED";
    String DB_LINKED = "LINKED";
    //Tombstone
    String DB_LEVEL = "LEVEL";
    // Activity
    String DB_SCORE = "SCORE";
    String DB_IS_AUTOSAVE = "IS_AUTOSAVE";
    String DB_TARGET_UUID = "TARGET_UUID";
    String DB_TARGET_PASSWORD = "TARGET_PASSWORD";
    String DB_EXPIRE_DATE = "EXPIRE_DATE";
    String DB_PUBLIC = "PUBLIC";
    String DB_TOTAL_SIZE = "TOTAL_SIZE";
    String DB_RIGHTS = "RIGHTS";
    String DB_COUNT_NODES = "COUNT_NODES";
    String DB_MAX_TIMESTAMP = "MAX_TIMESTAMP";
    String DB_SHARED_WITH = "SHARED_WITH";
    String DB_CONVERSATION_ID = "CONVERSATION_ID";
    String DB_MESSAGE_ID = "MESSAGE_ID";
    String DB_PARENT_ROOT_ID = "PARENT_ROOT_ID";
    String DB_PARENT_ROOT_NAME = "PARENT_ROOT_NAME";

    String DB_KEEP_FOREVER = "KEEP_FOREVER";
    /**
     * All seven table names carry the same "DRIVE." prefix, unlike the bare column names above.
     */
    String DB_TABLE_NODE = "DRIVE.NODE";
    String DB_TABLE_REVISION = "DRIVE.REVISION";
    String DB_TABLE_SHARE = "DRIVE.SHARE";
    String DB_TABLE_LINK = "DRIVE.LINK";
    String DB_TABLE_CUSTOM = "DRIVE.CUSTOM";
    String DB_TABLE_ACTIVITY = "DRIVE.ACTIVITY";
    String DB_TABLE_TOMBSTONE = "DRIVE.TOMBSTONE";

    /**
     * The written modifiers repeat the implicit ones. The value 0 sits below DbVersion.V1 = 1, so
     * it cannot be mistaken for any listed schema version.
     */
    public static final int DB_NOT_INITIALIZED = 0;

    /* Index fields */
    String INDEX_NODE_ID = "node_id";
    String INDEX_NAME = "filename";
    String INDEX_DESCRIPTION = "subject";
    String INDEX_CONTENT = "l.content";

    /* Search fields */
    String SEARCH_FIELD_NAME = "name";
    String SEARCH_FIELD_TYPE = "type";
    String SEARCH_FIELD_IS = "is";
    String SEARCH_FIELD_IN = "in";
    String SEARCH_FIELD_OWNER = "owner";
    String SEARCH_FIELD_STARRED = "starred";
    String SEARCH_FIELD_SHARED = "shared";
    String SEARCH_FIELD_DELETED = "deleted";
    String SEARCH_FIELD_LARGER = "larger";
    String SEARCH_FIELD_SMALLER = "smaller";
    String SEARCH_FIELD_AFTER = "after";
    String SEARCH_FIELD_BEFORE = "before";
    String SEARCH_FIELD_NODE_TYPE = "nodetype";
    String SEARCH_FIELD_NODE_ID = "itemid";
    /**
     * The mapped values take the same lower-case, single-word form as the search keys, for example
     * "sharedwithme".
     */
    String SEARCH_MAPPED_RECENTLY_EDITED = "recentlyedited";
    String SEARCH_MAPPED_SHARED_BY_ME = "sharedbyme";
    String SEARCH_MAPPED_SHARED_WITH_ME = "sharedwithme";

    /* Import */
    String IMPORT_MAILBOX_SIZE_AFTER_IMPORT = "quotaInUseAfterImport";
    String IMPORT_IMPORTED_ITEMS = "briefcaseImportedItems";
    String IMPORT_ITEM_IMPORTED = "briefcaseItemImported";
    /**
     * The three option keys (the fourth is below its comment) are separate from the result keys
     * "quotaInUseAfterImport", "briefcaseImportedItems" and "briefcaseItemImported" above them.
     */
    String IMPORT_OPTION_DELETE_SOURCES = "deleteSources";
    String IMPORT_OPTION_ITEM_REVISIONS = "itemRevisions";
    String IMPORT_OPTION_OVERRIDE = "override";
    /* Imported shares can send share notifications according to this option */
    String IMPORT_OPTION_SEND_SHARE_NOTIFICATIONS = "sendShareNotifications";

    /* Delete */
    String DELETE_BRIEFCASE_DELETED_ITEMS = "briefcaseDeletedItems";
    String DELETE_BRIEFCASE_ITEM_DELETED = "briefcaseItemDeleted";

    // Restore
    String RESTORED_UNKNOWN_FOLDER = "UnknownFolder";

    String I18N_DELETED_USER = "deleted_user";

    String OPTION_DRY_RUN = "dryRun";

    /**
     * "file" is also the value of FIELD_FILE.
     */
    String DEFAULT_ATTACHMENT_FILENAME = "file";
    String FIELD_OK = "ok";
}
