/*
 * Holds one email as Jackson deserializes it through the annotated constructor, then exposes it
 * through getters and a few derived checks. Address, subject and body strings are stored as given.
 * Optional parts are kept in Optional wrappers: meeting request, last action, thread topic, S/MIME
 * type, conversation index, bcc, draft and flag type. The has* methods test strings for emptiness,
 * and isEncrypted, isMultipartSigned and isPKCS7Signed read the S/MIME type. Only the content
 * provider can change after construction, through its setter.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;
import com.jalretia.modules.mobile.v2.as.events.types.MailPriority;
import com.jalretia.modules.mobile.v2.as.events.types.SMimeType;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Unknown JSON fields are skipped instead of failing deserialization, so a payload may carry extra
 * properties without breaking this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailEventData {
  private final String mCc;
  private final String mTo;
  private final String mFrom;
  private final String mSubject;
  private final String mHtml;
  /**
   * This is the only non-final field, so setContentProvider can swap the content source after the
   * object is built; every other field is fixed at construction.
   */
  private ContentProvider mContentProvider;
  private final String mReplyTo;
  private final String mPlainText;
  /**
   * read, flag, flagComplete and conversationId are primitives, so unlike the String, List and
   * Optional fields they can never be null.
   */
  private final boolean mRead;
  private final ZonedDateTime mReceivedDate;
  private final MailPriority mImportance;
  private final boolean mFlag;
  private final boolean mFlagComplete;
  private final int mConversationId;
  private final List<String> mCategories;
  private final List<AttachmentEventData> mAttachmentEventData;
  private final Optional<MeetingRequestEventData> mMeetingRequestData;
  private final Optional<MailAction> mLastMailAction;
  private final Optional<String> mThreadTopic;
  private final Optional<SMimeType> mSmimeType;
  private final Optional<List<ZonedDateTime>> mConversationIndex;
  private final Optional<String> mBcc;
  private final Optional<Boolean> mDraft;
  private final Optional<String> flagtype;

  @JsonCreator
  public EmailEventData(
      final @JsonProperty("to") String to,
      final @JsonProperty("from") String from,
      final @JsonProperty("cc") String cc,
      final @JsonProperty("subject") String subject,
      final @JsonProperty("html") String html,
      final @JsonProperty("plainText") String plainText,
      final @JsonProperty("replyTo") String replyTo,
      final @JsonProperty("read") boolean read,
      final @JsonProperty("contentProvider") ContentProvider contentProvider,
      final @JsonProperty("receivedDate") ZonedDateTime receivedDate,
      final @JsonProperty("importance") MailPriority importance,
      final @JsonProperty("flag") boolean flag,
      final @JsonProperty("flagComplete") boolean flagComplete,
      final @JsonProperty("conversationId") int conversationId,
      final @JsonProperty("categories") List<String> categories,
      final @JsonProperty("attachmentData") List<AttachmentEventData> attachmentEventData,
      final @JsonProperty("meetingRequestData") Optional<MeetingRequestEventData>
          meetingRequestData,
      final @JsonProperty("lastMailAction") Optional<MailAction> lastMailAction,
      final @JsonProperty("threadTopic") Optional<String> threadTopic,
      final @JsonProperty("smimeType") Optional<SMimeType> smimeType,
      final @JsonProperty("conversationIndex")
          Optional<List<ZonedDateTime>> conversationIndex,
      final @JsonProperty("bcc") Optional<String> bcc,
      final @JsonProperty("draft") Optional<Boolean> draft,
      final @JsonProperty("flagtype") Optional<String> flagtype) {
    this.mCc = cc;
    this.mTo = to;
    this.mFrom = from;
    this.mSubject = subject;
    this.mPlainText = plainText;
    this.mRead = read;
    this.mHtml = html;
    this.mContentProvider = contentProvider;
    this.mReceivedDate = receivedDate;
    this.mImportance = importance;
    this.mFlag = flag;
    this.mFlagComplete = flagComplete;
    this.mConversationId = conversationId;
    this.mCategories = categories;
    this.mAttachmentEventData = attachmentEventData;
    this.mReplyTo = replyTo;
    this.mMeetingRequestData = meetingRequestData;
    this.mLastMailAction = lastMailAction;
    this.mThreadTopic = threadTopic;
    this.mSmimeType = smimeType;
    this.mConversationIndex = Optional.of(conversationIndex);
    this.mBcc = Optional.of(bcc);
    this.mDraft = Optional.of(draft);
    this.flagtype = Optional.of(flagtype);
  }

  public Optional<SMimeType> getSmimeType() {
    return mSmimeType;
  }

  public String getCc() {
    return mCc;
  }

  public String getTo() {
    return mTo;
  }

  public String getFrom() {
    return mFrom;
  }

  public String getSubject() {
    return mSubject;
  }

  public String getHtml() {
    return mHtml;
  }

  public String getPlainText() {
    return mPlainText;
  }

  public ContentProvider getContentProvider() {
    return mContentProvider;
  }

  public Optional<MailAction> getLastMailAction() {
    return mLastMailAction;
  }

  public void setContentProvider(final ContentProvider contentProvider) {
    this.mContentProvider = contentProvider;
  }

  public List<AttachmentEventData> getAttachmentData() {
    return mAttachmentEventData;
  }

  /**
   * Like hasFrom, hasSubject, hasBody and hasReplyTo, this calls isEmpty directly, so a null cc
   * throws NullPointerException; only an empty string yields false.
   */
  public boolean hasCC() {
    return !mCc.isEmpty();
  }

  public boolean hasFrom() {
    return !mFrom.isEmpty();
  }

  public boolean hasSubject() {
    return !mSubject.isEmpty();
  }

  /**
   * Only the HTML body is checked: a message with plain text but empty HTML reports no body.
   */
  public boolean hasBody() {
    return !mHtml.isEmpty();
  }

  /**
   * Unlike the string checks, this guards against a null list, so both a missing and an empty
   * attachment list give false.
   */
  public boolean hasAttachmentDataEvent() {
    return mAttachmentEventData != null && !mAttachmentEventData.isEmpty();
  }

  public boolean hasReplyTo() {
    return !mReplyTo.isEmpty();
  }

  public String getReplyTo() {
    return this.mReplyTo;
  }

  public boolean hasMeetingRequestDataEvent() {
    return mMeetingRequestData.hasValue();
  }

  public Optional<MeetingRequestEventData> getMeetingRequestData() {
    return mMeetingRequestData;
  }

  public boolean isRead() {
    return mRead;
  }

  public MailPriority getImportance() {
    return mImportance;
  }

  public boolean getFlag() {
    return mFlag;
  }

  public boolean isFlagComplete() {
    return mFlagComplete;
  }

  /**
   * Unlike the other optional getters, this unwraps the value and returns null when no flag type
   * is present, so callers must null-check the result.
   */
  public String getFlagType() {
    if (flagtype.hasValue()) {
      return flagtype.get();
    } else {
      return null;
    }
  }

  public int getConversationId() {
    return mConversationId;
  }

  public Optional<List<ZonedDateTime>> getConversationIndex() {
    return mConversationIndex;
  }

  public List<String> getCategories() {
    return mCategories;
  }

  public ZonedDateTime getReceivedDate() {
    return mReceivedDate;
  }

  public Optional<String> getThreadTopic() {
    return mThreadTopic;
  }

  @JsonIgnore
  public boolean isEncrypted() {
    return mSmimeType.hasValue() && mSmimeType.getValue().is(SMimeType.Encrypted);
  }

  @JsonIgnore
  public boolean isMultipartSigned() {
    return mSmimeType.hasValue() && mSmimeType.getValue().is(SMimeType.MultipartSigned);
  }

  @JsonIgnore
  public boolean isPKCS7Signed() {
    return mSmimeType.hasValue() && mSmimeType.getValue().is(SMimeType.PKCS7Signed);
  }

  public Optional<String> getBcc() {
    return mBcc;
  }

  /**
   * Returns the wrapper rather than a boolean, so a missing draft value stays distinguishable from
   * false.
   */
  public Optional<Boolean> isDraft() {
    return mDraft;
  }
}
