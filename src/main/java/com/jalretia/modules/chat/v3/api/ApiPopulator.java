/*
 * Binds chat request handlers to string names in a shared RequestRouter while the service runs,
 * and removes those names when it stops. Guice supplies the router and every handler through the
 * constructor, which only stores them in final fields. start passes each handler to registerApi
 * under a name, and several handlers are registered under two names, one camelCase and one
 * snake_case, so a request using either spelling reaches the same object. stop calls unregisterApi
 * with each name that start registered, so the two methods must list the same set of names. The
 * router is the only state that start and stop share.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.switches.Service;

/**
 * Keeps no routing state of its own: the name-to-handler bindings it creates are held by the
 * RequestRouter. This class only supplies them through registerApi and takes them away through
 * unregisterApi.
 */
public class ApiPopulator implements Service {
  /**
   * Shared router that start fills and stop empties. It is the only field this class calls methods
   * on; every other field is only passed to it as an argument.
   */
  private final RequestRouter mRequestRouter;
  private final GetUserDetailsApi mGetUserDetailsApi;
  private final CreateConversationApi mCreateConversationApi;
  private final GetConversationApi mGetConversationApi;
  private final GetConversationsApi mGetConversationsApi;
  private final SendTextMessageApi mSendTextMessageApi;
  private final SendTextMessageWrapApi mSendTextMessageWrapApi;
  private final SearchContactsApi mSearchContactsApi;
  private final GetHistoryApi mGetHistoryApi;
  private final CreateGroupApi mCreateGroupApi;
  private final InviteToConversationApi mInviteToConversationApi;
  private final SetStatusApi mSetStatusApi;
  private final SendMessageAckApi mSendMessageAckApi;
  private final SendWritingStatusApi mSendWritingStatusApi;
  private final SetConversationNameApi mSetConversationNameApi;
  private final SetConversationTopicApi mSetConversationTopicApi;
  private final LeaveConversationApi mLeaveConversationApi;
  private final JoinMeetingApi mJoinMeetingApi;
  private final LeaveMeetingApi mLeaveMeetingApi;
  private final CreateSpaceApi mCreateSpaceApi;
  private final CreateChannelApi mCreateChannelApi;
  private final AddConversationOwnerApi mAddConversationOwner;
  private final RemoveConversationOwnerApi mRemoveConversationOwnerApi;
  private final SendWebRTCDataApi mSendWebRTCDataApi;
  private final KickFromConversationApi mKickFromConversationApi;
  private final DeleteConversationApi mDeleteConversationApi;
  private final JoinConversationApi mJoinConversationApi;
  private final RegisterFirebaseTokenApi mRegisterFirebaseTokenApi;
  private final CreateInstantMeetingApi mCreateInstantMeetingApi;
  private final GetMessageApi mGetMessageApi;
  private final AddFileShareApi mAddFileShareApi;
  private final GetAttachmentInfoApi mGetAttachmentInfoApi;
  private final SendMeetingAnswerApi mSendMeetingAnswerApi;
  private final EditMessageApi mEditMessageApi;
  private final MuteConversationApi mMuteConversationApi;
  private final ClearConversationApi mClearConversationApi;
  private final ForwardMessageApi mForwardMessageApi;
  /**
   * One of the handlers that start registers twice, under deleteMessages and delete_messages. The
   * edit, mute, clear and forward handlers, the create, close and get meeting handlers, and the
   * audit queued user and leave queue handlers are also registered twice each.
   */
  private final DeleteMessagesApi mDeleteMessagesApi;
  private final DeleteUserPictureApi mDeleteUserPictureApi;
  private final MeetingVideoInputRestartApi mMeetingVideoInputRestartApi;
  private final MeetingSelfMuteControlApi mMeetingSelfMuteControlApi;
  private final MeetingMuteUserApi mMeetingMuteUserApi;
  private final MeetingScreenOfferApi mMeetingScreenOfferApi;
  private final MeetingCloseScreenApi mMeetingCloseScreenApi;
  private final MeetingAudioOfferApi mMeetingAudioOfferApi;
  private final MeetingWebcamOfferApi mMeetingWebcamOfferApi;
  private final MeetingCloseWebcamApi mMeetingCloseWebcamApi;
  private final MeetingVideoInputAnswerApi mMeetingVideoInputAnswerApi;
  private final CreateMeetingApi mCreateMeetingApi;
  private final GetMeetingApi mGetMeetingApi;
  /**
   * Registered only under the snake_case name refresh_meeting_session and has no camelCase twin,
   * unlike the other meeting handlers in the second registration block.
   */
  private final RefreshMeetingSessionApi mRefreshMeetingSessionApi;
  private final ResolveRoomLinkApi mResolveRoomLinkApi;
  private final ResetRoomHashApi mResetRoomHashApi;
  /**
   * A different handler object from mResolveRoomLinkApi, bound under its own name
   * resolveUserRoomLink. The same goes for mResetUserRoomHashApi and mResetRoomHashApi below.
   */
  private final ResolveUserRoomLinkApi mResolveUserRoomLinkApi;
  private final CloseMeetingApi mCloseMeetingApi;
  private final ResetUserRoomHashApi mResetUserRoomHashApi;
  private final CreateUserRoomApi mCreateUserRoomApi;
  /**
   * Reached under both auditQueuedUser and audit_queued_user. mLeaveQueueApi on the next line is
   * likewise reached under leaveQueue and leave_queue.
   */
  private final AuditQueuedUserApi mAuditQueuedUserApi;
  private final LeaveQueueApi mLeaveQueueApi;

  /**
   * Guice supplies every parameter. The constructor stores each argument as given, with no null
   * checks, and registers nothing, so no handler can be reached through the router until start
   * runs.
   */
  @Inject
  public ApiPopulator (
      RequestRouter requestRouter,
      GetUserDetailsApi getUserDetailsApi,
      CreateConversationApi createConversationApi,
      GetConversationApi getConversationApi,
      GetConversationsApi getConversationsApi,
      SendTextMessageApi sendTextMessageApi,
      SendTextMessageWrapApi sendTextMessageWrapApi,
      SearchContactsApi searchContactsApi,
      GetHistoryApi getHistoryApi,
      CreateGroupApi createGroupApi,
      InviteToConversationApi inviteToConversationApi,
      SetStatusApi setStatusApi,
      SendMessageAckApi sendMessageAckApi,
      SendWritingStatusApi sendWritingStatusApi,
      SetConversationNameApi setConversationNameApi,
      SetConversationTopicApi setConversationTopicApi,
      LeaveConversationApi leaveConversationApi,
      JoinMeetingApi joinMeetingApi,
      LeaveMeetingApi leaveMeetingApi,
      CreateSpaceApi createSpaceApi,
      CreateChannelApi createChannelApi,
      AddConversationOwnerApi addConversationOwner,
      RemoveConversationOwnerApi removeConversationOwnerApi,
      SendWebRTCDataApi sendWebRTCDataApi,
      KickFromConversationApi kickFromConversationApi,
      DeleteConversationApi deleteConversationApi,
      JoinConversationApi joinConversationApi,
      RegisterFirebaseTokenApi registerFirebaseTokenApi,
      CreateInstantMeetingApi createInstantMeetingApi,
      GetMessageApi getMessageApi,
      AddFileShareApi addFileShareApi,
      GetAttachmentInfoApi getAttachmentInfoApi,
      SendMeetingAnswerApi sendMeetingAnswerApi,
      EditMessageApi editMessageApi,
      MuteConversationApi muteConversationApi,
      ClearConversationApi clearConversationApi,
      DeleteMessagesApi deleteMessagesApi,
      ForwardMessageApi forwardMessageApi,
      MeetingAudioOfferApi meetingAudioOfferApi,
      MeetingWebcamOfferApi meetingWebcamOfferApi,
      MeetingCloseWebcamApi meetingCloseWebcamApi,
      MeetingVideoInputAnswerApi meetingVideoInputAnswerApi,
      MeetingVideoInputRestartApi meetingVideoInputRestartApi,
      MeetingSelfMuteControlApi meetingSelfmuteControlApi,
      MeetingMuteUserApi meetingMuteUserApi,
      MeetingScreenOfferApi meetingScreenOfferApi,
      MeetingCloseScreenApi meetingCloseScreenApi,
      DeleteUserPictureApi deleteUserPictureApi,
      CreateMeetingApi createMeetingApi,
      CloseMeetingApi closeMeetingApi,
      GetMeetingApi getMeetingApi,
      RefreshMeetingSessionApi refreshMeetingSessionApi,
      ResolveRoomLinkApi resolveRoomLinkApi,
      ResetRoomHashApi resetRoomHashApi,
      ResetUserRoomHashApi resetUserRoomHashApi,
      ResolveUserRoomLinkApi resolveUserRoomLinkApi,
      CreateUserRoomApi createUserRoomApi,
      AuditQueuedUserApi auditQueuedUserApi,
      LeaveQueueApi leaveQueueApi ) {

    // Each assignment pairs a parameter with a field by name, not by position. The parameter list,
    // the field list and this block are in different orders, which has no effect. Adding a handler
    // means touching all three, plus the matching calls in start and stop.
    this.mRequestRouter = requestRouter;
    this.mGetUserDetailsApi = getUserDetailsApi;
    this.mCreateConversationApi = createConversationApi;
    this.mGetConversationApi = getConversationApi;
    this.mGetConversationsApi = getConversationsApi;
    this.mSendTextMessageApi = sendTextMessageApi;
    this.mSendTextMessageWrapApi = sendTextMessageWrapApi;
    this.mSearchContactsApi = searchContactsApi;
    this.mGetHistoryApi = getHistoryApi;
    this.mCreateGroupApi = createGroupApi;
    this.mInviteToConversationApi = inviteToConversationApi;
    this.mSetStatusApi = setStatusApi;
    this.mSendMessageAckApi = sendMessageAckApi;
    this.mSendWritingStatusApi = sendWritingStatusApi;
    this.mSetConversationNameApi = setConversationNameApi;
    this.mSetConversationTopicApi = setConversationTopicApi;
    this.mLeaveConversationApi = leaveConversationApi;
    this.mJoinMeetingApi = joinMeetingApi;
    this.mLeaveMeetingApi = leaveMeetingApi;
    this.mCreateSpaceApi = createSpaceApi;
    this.mCreateChannelApi = createChannelApi;
    this.mAddConversationOwner = addConversationOwner;
    this.mRemoveConversationOwnerApi = removeConversationOwnerApi;
    this.mSendWebRTCDataApi = sendWebRTCDataApi;
    this.mKickFromConversationApi = kickFromConversationApi;
    this.mDeleteConversationApi = deleteConversationApi;
    this.mJoinConversationApi = joinConversationApi;
    this.mRegisterFirebaseTokenApi = registerFirebaseTokenApi;
    this.mCreateInstantMeetingApi = createInstantMeetingApi;
    this.mGetMessageApi = getMessageApi;
    this.mAddFileShareApi = addFileShareApi;
    this.mGetAttachmentInfoApi = getAttachmentInfoApi;
    this.mSendMeetingAnswerApi = sendMeetingAnswerApi;
    this.mDeleteMessagesApi = deleteMessagesApi;
    this.mEditMessageApi = editMessageApi;
    this.mMuteConversationApi = muteConversationApi;
    this.mClearConversationApi = clearConversationApi;
    this.mForwardMessageApi = forwardMessageApi;
    this.mMeetingAudioOfferApi = meetingAudioOfferApi;
    this.mMeetingWebcamOfferApi = meetingWebcamOfferApi;
    this.mMeetingVideoInputAnswerApi = meetingVideoInputAnswerApi;
    this.mMeetingCloseWebcamApi = meetingCloseWebcamApi;
    this.mMeetingVideoInputRestartApi = meetingVideoInputRestartApi;
    // The parameter is spelled meetingSelfmuteControlApi, with a lower-case m in mute, and the
    // assignment has to use that exact spelling.
    this.mMeetingSelfMuteControlApi = meetingSelfmuteControlApi;
    this.mMeetingMuteUserApi = meetingMuteUserApi;
    this.mMeetingScreenOfferApi = meetingScreenOfferApi;
    this.mMeetingCloseScreenApi = meetingCloseScreenApi;
    this.mDeleteUserPictureApi = deleteUserPictureApi;
    this.mCreateMeetingApi = createMeetingApi;
    this.mCloseMeetingApi = closeMeetingApi;
    this.mGetMeetingApi = getMeetingApi;
    this.mRefreshMeetingSessionApi = refreshMeetingSessionApi;
    this.mResolveRoomLinkApi = resolveRoomLinkApi;
    this.mResetRoomHashApi = resetRoomHashApi;
    this.mResetUserRoomHashApi = resetUserRoomHashApi;
    this.mResolveUserRoomLinkApi = resolveUserRoomLinkApi;
    this.mCreateUserRoomApi = createUserRoomApi;
    this.mAuditQueuedUserApi = auditQueuedUserApi;
    this.mLeaveQueueApi = leaveQueueApi;
  }


  /**
   * Binds each handler to its request name, one registerApi call at a time. ServiceStartException
   * is declared, but no line here throws it directly. If any registerApi call throws, the calls
   * after it never run and the names already passed stay bound, since nothing here undoes them.
   */
  @Override
  public void start() throws ServiceStartException {
    // The first block registers mostly camelCase names. A few protocol-style names are mixed in,
    // such as send_text_message and join_meeting, which have no camelCase twin.
    this.mRequestRouter.registerApi( "getUserDetails", this.mGetUserDetailsApi );
    this.mRequestRouter.registerApi( "createConversation", this.mCreateConversationApi );
    this.mRequestRouter.registerApi( "getConversation", this.mGetConversationApi );
    this.mRequestRouter.registerApi( "getConversations", this.mGetConversationsApi );
    // Two different handlers. The snake_case name send_text_message goes to mSendTextMessageApi,
    // while sendTextMessage on the next line goes to mSendTextMessageWrapApi. Unlike the paired
    // names further down, these two spellings do not reach the same object.
    this.mRequestRouter.registerApi( "send_text_message", this.mSendTextMessageApi );
    this.mRequestRouter.registerApi( "sendTextMessage", this.mSendTextMessageWrapApi );
    this.mRequestRouter.registerApi( "searchContacts", this.mSearchContactsApi );
    this.mRequestRouter.registerApi( "getHistory", this.mGetHistoryApi );
    this.mRequestRouter.registerApi( "createGroup", this.mCreateGroupApi );
    this.mRequestRouter.registerApi( "inviteToConversation", this.mInviteToConversationApi );
    this.mRequestRouter.registerApi( "setStatus", this.mSetStatusApi );
    this.mRequestRouter.registerApi( "send_message_ack", this.mSendMessageAckApi );
    this.mRequestRouter.registerApi( "send_writing_status", this.mSendWritingStatusApi );
    this.mRequestRouter.registerApi( "setConversationName", this.mSetConversationNameApi );
    this.mRequestRouter.registerApi( "setConversationTopic", this.mSetConversationTopicApi );
    this.mRequestRouter.registerApi( "leaveConversation", this.mLeaveConversationApi );
    // join_meeting and leave_meeting exist only in snake_case. The camelCase names nearby, such as
    // createSpace, exist only in camelCase, so each name's spelling has to be checked on its own.
    this.mRequestRouter.registerApi( "join_meeting", this.mJoinMeetingApi );
    this.mRequestRouter.registerApi( "leave_meeting", this.mLeaveMeetingApi );
    this.mRequestRouter.registerApi( "createSpace", this.mCreateSpaceApi );
    this.mRequestRouter.registerApi( "createChannel", this.mCreateChannelApi );
    this.mRequestRouter.registerApi( "addConversationOwner", this.mAddConversationOwner );
    this.mRequestRouter.registerApi( "removeConversationOwner", this.mRemoveConversationOwnerApi );
    this.mRequestRouter.registerApi( "send_webrtc_data", this.mSendWebRTCDataApi );
    this.mRequestRouter.registerApi( "kickFromConversation", this.mKickFromConversationApi );
    this.mRequestRouter.registerApi( "deleteConversation", this.mDeleteConversationApi );
    this.mRequestRouter.registerApi( "joinConversation", this.mJoinConversationApi );
    this.mRequestRouter.registerApi( "register_firebase_token", this.mRegisterFirebaseTokenApi );
    this.mRequestRouter.registerApi( "createInstantMeeting", this.mCreateInstantMeetingApi );
    this.mRequestRouter.registerApi( "getMessage", this.mGetMessageApi );
    this.mRequestRouter.registerApi( "addFileShare", this.mAddFileShareApi );
    this.mRequestRouter.registerApi( "getAttachmentInfo", this.mGetAttachmentInfoApi );
    this.mRequestRouter.registerApi( "send_meeting_answer", this.mSendMeetingAnswerApi );
    // From here to getMeeting, the camelCase forms are registered. The snake_case forms of several
    // of these same handlers follow the blank line below, which makes one handler object answer
    // under both names.
    this.mRequestRouter.registerApi( "deleteMessages", this.mDeleteMessagesApi );
    this.mRequestRouter.registerApi( "editMessage", this.mEditMessageApi );
    this.mRequestRouter.registerApi( "muteConversation", this.mMuteConversationApi );
    this.mRequestRouter.registerApi( "clearConversation", this.mClearConversationApi );
    this.mRequestRouter.registerApi( "forwardMessage", this.mForwardMessageApi );
    // resolveRoomLink has a single name. auditQueuedUser and leaveQueue get their snake_case twins
    // in the second block.
    this.mRequestRouter.registerApi( "resolveRoomLink", this.mResolveRoomLinkApi );
    this.mRequestRouter.registerApi( "auditQueuedUser", this.mAuditQueuedUserApi );
    this.mRequestRouter.registerApi( "leaveQueue", this.mLeaveQueueApi );
    // The meeting_* names have only this snake_case form. Their order here differs from the
    // unregister order in stop, and nothing in this class relies on either order.
    this.mRequestRouter.registerApi( "meeting_audio_offer", this.mMeetingAudioOfferApi );
    this.mRequestRouter.registerApi( "meeting_webcam_offer", this.mMeetingWebcamOfferApi );
    this.mRequestRouter.registerApi( "meeting_close_webcam", this.mMeetingCloseWebcamApi );
    this.mRequestRouter.registerApi( "meeting_video_input_answer", this.mMeetingVideoInputAnswerApi );
    this.mRequestRouter.registerApi( "meeting_video_input_restart", this.mMeetingVideoInputRestartApi );
    this.mRequestRouter.registerApi( "meeting_self_mute_control", this.mMeetingSelfMuteControlApi );
    this.mRequestRouter.registerApi( "meeting_mute_user", this.mMeetingMuteUserApi );
    this.mRequestRouter.registerApi( "meeting_close_screen", this.mMeetingCloseScreenApi );
    this.mRequestRouter.registerApi( "meeting_screen_offer", this.mMeetingScreenOfferApi );
    // deleteUserPicture and resetRoomHash each have only this one name.
    this.mRequestRouter.registerApi( "deleteUserPicture", this.mDeleteUserPictureApi );
    this.mRequestRouter.registerApi( "resetRoomHash", this.mResetRoomHashApi );
    this.mRequestRouter.registerApi( "closeMeeting", this.mCloseMeetingApi );
    this.mRequestRouter.registerApi( "createMeeting", this.mCreateMeetingApi );
    this.mRequestRouter.registerApi( "getMeeting", this.mGetMeetingApi );

    // Mostly second names for handlers already registered above; for example, mDeleteMessagesApi
    // now answers to both deleteMessages and delete_messages. refresh_meeting_session,
    // resetUserRoomHash, resolveUserRoomLink and createUserRoom have no earlier twin, so this
    // block mixes aliases with first-time registrations.
    this.mRequestRouter.registerApi( "delete_messages", this.mDeleteMessagesApi );
    this.mRequestRouter.registerApi( "edit_message", this.mEditMessageApi );
    this.mRequestRouter.registerApi( "mute_conversation", this.mMuteConversationApi );
    this.mRequestRouter.registerApi( "clear_conversation", this.mClearConversationApi );
    this.mRequestRouter.registerApi( "forward_message", this.mForwardMessageApi );
    // create_meeting, close_meeting and get_meeting share their handler objects with
    // createMeeting, closeMeeting and getMeeting from the first block.
    this.mRequestRouter.registerApi( "create_meeting", this.mCreateMeetingApi );
    this.mRequestRouter.registerApi( "close_meeting", this.mCloseMeetingApi );
    this.mRequestRouter.registerApi( "get_meeting", this.mGetMeetingApi );
    this.mRequestRouter.registerApi( "refresh_meeting_session", this.mRefreshMeetingSessionApi );
    // These three camelCase names are registered only here, after the snake_case aliases, even
    // though they follow the camelCase style of the first block.
    this.mRequestRouter.registerApi( "resetUserRoomHash", this.mResetUserRoomHashApi );
    this.mRequestRouter.registerApi( "resolveUserRoomLink", this.mResolveUserRoomLinkApi );
    this.mRequestRouter.registerApi( "createUserRoom", this.mCreateUserRoomApi );
    this.mRequestRouter.registerApi( "audit_queued_user", this.mAuditQueuedUserApi );
    this.mRequestRouter.registerApi( "leave_queue", this.mLeaveQueueApi );
  }


  /**
   * Removes bindings by name only, without passing handlers, so each string must match the one
   * used in start character for character. Every name that start registers appears here exactly
   * once, including both spellings of each aliased handler. If stop runs without an earlier start,
   * or after a start that threw partway, it still asks the router to remove every name.
   */
  @Override
  public void stop() {
    // The first block follows start's first block for most names, but the meeting_* names and the
    // second block come in a different order. The code does not depend on this order, only on the
    // set of names matching start.
    this.mRequestRouter.unregisterApi( "getUserDetails" );
    this.mRequestRouter.unregisterApi( "createConversation" );
    this.mRequestRouter.unregisterApi( "getConversation" );
    this.mRequestRouter.unregisterApi( "getConversations" );
    // Removes send_text_message and, on the next line, sendTextMessage. These are the bindings of
    // two separate handlers, so both calls are needed.
    this.mRequestRouter.unregisterApi( "send_text_message" );
    this.mRequestRouter.unregisterApi( "sendTextMessage" );
    this.mRequestRouter.unregisterApi( "searchContacts" );
    this.mRequestRouter.unregisterApi( "getHistory" );
    this.mRequestRouter.unregisterApi( "createGroup" );
    this.mRequestRouter.unregisterApi( "inviteToConversation" );
    this.mRequestRouter.unregisterApi( "setStatus" );
    this.mRequestRouter.unregisterApi( "send_message_ack" );
    this.mRequestRouter.unregisterApi( "send_writing_status" );
    this.mRequestRouter.unregisterApi( "setConversationName" );
    this.mRequestRouter.unregisterApi( "setConversationTopic" );
    this.mRequestRouter.unregisterApi( "leaveConversation" );
    this.mRequestRouter.unregisterApi( "join_meeting" );
    this.mRequestRouter.unregisterApi( "leave_meeting" );
    this.mRequestRouter.unregisterApi( "createSpace" );
    this.mRequestRouter.unregisterApi( "createChannel" );
    this.mRequestRouter.unregisterApi( "addConversationOwner" );
    this.mRequestRouter.unregisterApi( "removeConversationOwner" );
    this.mRequestRouter.unregisterApi( "send_webrtc_data" );
    this.mRequestRouter.unregisterApi( "kickFromConversation" );
    this.mRequestRouter.unregisterApi( "deleteConversation" );
    this.mRequestRouter.unregisterApi( "joinConversation" );
    this.mRequestRouter.unregisterApi( "register_firebase_token" );
    this.mRequestRouter.unregisterApi( "createInstantMeeting" );
    this.mRequestRouter.unregisterApi( "getMessage" );
    this.mRequestRouter.unregisterApi( "addFileShare" );
    this.mRequestRouter.unregisterApi( "getAttachmentInfo" );
    this.mRequestRouter.unregisterApi( "send_meeting_answer" );
    // Removes only the camelCase binding of mDeleteMessagesApi. The delete_messages binding to the
    // same handler is removed in the block below, and leaving either call out would keep that name
    // registered after stop.
    this.mRequestRouter.unregisterApi( "deleteMessages" );
    this.mRequestRouter.unregisterApi( "editMessage" );
    this.mRequestRouter.unregisterApi( "muteConversation" );
    this.mRequestRouter.unregisterApi( "clearConversation" );
    this.mRequestRouter.unregisterApi( "forwardMessage" );
    this.mRequestRouter.unregisterApi( "resolveRoomLink" );
    this.mRequestRouter.unregisterApi( "auditQueuedUser" );
    this.mRequestRouter.unregisterApi( "leaveQueue" );
    // The meeting_* names are removed in a different order from the one start registers them in.
    // Each of the nine still appears exactly once.
    this.mRequestRouter.unregisterApi( "meeting_self_mute_control" );
    this.mRequestRouter.unregisterApi( "meeting_mute_user" );
    this.mRequestRouter.unregisterApi( "meeting_audio_offer" );
    this.mRequestRouter.unregisterApi( "meeting_webcam_offer" );
    this.mRequestRouter.unregisterApi( "meeting_video_input_answer" );
    this.mRequestRouter.unregisterApi( "meeting_video_input_restart" );
    this.mRequestRouter.unregisterApi( "meeting_close_screen" );
    this.mRequestRouter.unregisterApi( "meeting_close_webcam" );
    this.mRequestRouter.unregisterApi( "meeting_screen_offer" );
    this.mRequestRouter.unregisterApi( "deleteUserPicture" );
    this.mRequestRouter.unregisterApi( "resetRoomHash" );
    this.mRequestRouter.unregisterApi( "createMeeting" );
    this.mRequestRouter.unregisterApi( "closeMeeting" );
    this.mRequestRouter.unregisterApi( "getMeeting" );

    // Snake_case twins, plus the names that start registers only in its second block.
    // delete_messages is listed after edit_message here, the reverse of start.
    this.mRequestRouter.unregisterApi( "edit_message" );
    this.mRequestRouter.unregisterApi( "mute_conversation" );
    this.mRequestRouter.unregisterApi( "clear_conversation" );
    this.mRequestRouter.unregisterApi( "delete_messages" );
    this.mRequestRouter.unregisterApi( "forward_message" );
    this.mRequestRouter.unregisterApi( "create_meeting" );
    this.mRequestRouter.unregisterApi( "close_meeting" );
    this.mRequestRouter.unregisterApi( "get_meeting" );
    // refresh_meeting_session is the only name bound to mRefreshMeetingSessionApi, so this call
    // alone removes that handler from the router.
    this.mRequestRouter.unregisterApi( "refresh_meeting_session" );
    // resolveUserRoomLink and resetUserRoomHash come in the opposite order to start. They are
    // removed separately from resolveRoomLink and resetRoomHash, which the first block handles.
    this.mRequestRouter.unregisterApi( "resolveUserRoomLink" );
    this.mRequestRouter.unregisterApi( "resetUserRoomHash" );
    this.mRequestRouter.unregisterApi( "createUserRoom" );
    // The last pair of aliases. Their camelCase forms, auditQueuedUser and leaveQueue, were
    // removed in the first block, so after this call none of the names registered in start remain
    // bound by this class.
    this.mRequestRouter.unregisterApi( "audit_queued_user");
    this.mRequestRouter.unregisterApi( "leave_queue");

  }
}
