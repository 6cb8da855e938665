/*
 * Immutable set of per-user chat permissions and limits, which encode turns into a Container for a
 * given client API version. Older versions get fewer keys: keys are added in steps at versions 9,
 * 11 and 17, and the file-sending key changes its name or value for versions 1 and 2.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

public class UserCapabilities {

  private final boolean mCanCreateConversation;
  private final boolean mCanCreateGroup;
  private final boolean mCanCreateSpace;
  private final boolean mCanCreateInstantMeeting;
  private final boolean mCanSendFile;
  private final boolean mCanVideoCall;
  private final boolean mIsVideoserverEnabled;
  private final long    mEditMessageTimeLimit;
  private final  int    mMaxGroupMembers;
  private final long    mDeleteMessageTimeLimit;
  private final boolean mCanForwardMessages;
  private final boolean mCanReplyToMessages;
  private final boolean mHideUserPresenceUpdates;
  private final boolean mHideMessageReads;
  private final boolean mIsLicensed;
  private final boolean mHasMeetingRoomsFeature;

  /**
   * Argument order differs from field order: maxGroupMembers comes before the two time limits, and
   * canReplyToMessages before canForwardMessages, so positional callers must follow this
   * signature.
   */
  public UserCapabilities(
    boolean canCreateConversation,
    boolean canCreateGroup,
    boolean canCreateSpace,
    boolean canCreateInstantMeeting,
    boolean canSendFile,
    boolean canVideoCall,
    boolean isVideoserverEnabled,
    int maxGroupMembers,
    long editMessageTimeLimit,
    long deleteMessageTimeLimit,
    boolean canReplyToMessages,
    boolean canForwardMessages,
    boolean hideUserPresenceUpdates,
    boolean hideMessageReads,
    boolean isLicensed,
    boolean hasMeetingRoomsFeature
  ) {
    mCanCreateConversation = canCreateConversation;
    mCanCreateGroup = canCreateGroup;
    mCanCreateSpace = canCreateSpace;
    mCanCreateInstantMeeting = canCreateInstantMeeting;
    mCanSendFile = canSendFile;
    mCanVideoCall = canVideoCall;
    mIsVideoserverEnabled = isVideoserverEnabled;
    mEditMessageTimeLimit = editMessageTimeLimit;
    mMaxGroupMembers = maxGroupMembers;
    mDeleteMessageTimeLimit = deleteMessageTimeLimit;
    mCanReplyToMessages = canReplyToMessages;
    mCanForwardMessages = canForwardMessages;
    mHideUserPresenceUpdates = hideUserPresenceUpdates;
    mHideMessageReads = hideMessageReads;
    mIsLicensed = isLicensed;
    mHasMeetingRoomsFeature = hasMeetingRoomsFeature;
  }

  /**
   * Six keys are always present and the rest depend on apiVersion; for example version 10 adds
   * can_send_file with the stored value plus the four message keys but none of the version 11 or
   * 17 keys, while version 17 gets every key.
   */
  public Container encode( int apiVersion ) {
    Container container = new ContainerImpl();
    container.putBoolean( "can_create_conversation", mCanCreateConversation );
    container.putBoolean( "can_create_group", mCanCreateGroup );
    container.putBoolean( "can_create_space", mCanCreateSpace );
    container.putBoolean( "can_create_instant_meeting", mCanCreateInstantMeeting );
    container.putBoolean( "can_video_call", mCanVideoCall );
    // The int limit is written with putLong, so it is encoded as a long value.
    container.putLong( "max_group_members", mMaxGroupMembers );

    // Version 1 uses the key can_share_file and version 2 the key can_send_file, both forced to
    // false whatever mCanSendFile holds; every other version, including 0 or negative ones, sends
    // the stored value.
    switch( apiVersion ) {
      case 1:
        container.putBoolean( "can_share_file", false );
        break;
      case 2:
        container.putBoolean( "can_send_file", false );
        break;
      default:
        container.putBoolean( "can_send_file", mCanSendFile );
        break;
    }

    // Both time limits are written exactly as stored, with no unit conversion.
    if( apiVersion >= 9 ) {
      container.putLong( "edit_message_time_limit", mEditMessageTimeLimit );
      container.putLong( "delete_message_time_limit", mDeleteMessageTimeLimit );
      container.putBoolean( "can_reply_to_messages", mCanReplyToMessages );
      container.putBoolean( "can_forward_messages", mCanForwardMessages );
    }
    // Both hide flags share the version 11 threshold even though they are tested separately.
    if( apiVersion >= 11 ) {
      container.putBoolean( "hide_user_presence", mHideUserPresenceUpdates );
    }
    if( apiVersion >= 11 ) {
      container.putBoolean( "hide_message_reads", mHideMessageReads );
    }
    // Clients below version 17 never receive the videoserver, licence or meeting-rooms flags.
    if( apiVersion >= 17 ) {
      container.putBoolean( "is_videoserver_enabled", mIsVideoserverEnabled );
      container.putBoolean( "is_licensed", mIsLicensed );
      container.putBoolean( "has_meeting_rooms_feature", mHasMeetingRoomsFeature );
    }
    return container;
  }
}
