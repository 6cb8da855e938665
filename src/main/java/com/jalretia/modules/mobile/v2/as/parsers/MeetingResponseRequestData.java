/*
 * Carries one Request of a MeetingResponse command as RequestParser reads it. Every field is
 * optional because the parser sets only the children that appear. The instance id is held as epoch
 * milliseconds, converted from its text form when read. For the send-response part, the parser
 * records only that the element was present.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

/**
 * One Request of a MeetingResponse: the answer (1 accepted, 2 tentative, 3 declined) and the
 * meeting request or instance it answers.
 */
public class MeetingResponseRequestData
{
  private final Optional<Integer>          mUserResponse;
  private final Optional<String>           mCollectionId;
  private final Optional<String>           mRequestId;
  private final Optional<String>           mLongId;
  /**
   * Epoch milliseconds that RequestParser derives from the InstanceId text through Instant.parse.
   */
  private final Optional<Long>             mInstanceIdInMillis;
  private final Optional<SendResponseData> mSendResponse;

  public MeetingResponseRequestData(
    Optional<Integer> userResponse,
    Optional<String> collectionId,
    Optional<String> requestId,
    Optional<String> longId,
    Optional<Long> instanceIdInMillis,
    Optional<SendResponseData> sendResponse
  )
  {
    mUserResponse = userResponse;
    mCollectionId = collectionId;
    mRequestId = requestId;
    mLongId = longId;
    mInstanceIdInMillis = instanceIdInMillis;
    mSendResponse = sendResponse;
  }

  public Optional<Integer> getUserResponse()
  {
    return mUserResponse;
  }

  public Optional<String> getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<String> getRequestId()
  {
    return mRequestId;
  }

  public Optional<String> getLongId()
  {
    return mLongId;
  }

  public Optional<Long> getInstanceIdInMillis()
  {
    return mInstanceIdInMillis;
  }

  public Optional<SendResponseData> getSendResponse()
  {
    return mSendResponse;
  }
}
