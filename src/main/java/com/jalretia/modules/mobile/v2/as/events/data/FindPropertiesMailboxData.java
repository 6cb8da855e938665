/*
 * Immutable set of mail item properties used as the FindPropertiesData inside a
 * FindResultResponseData: subject, received time, display recipients, importance, read and draft
 * state, preview, attachment presence and sender. Every constructor argument is stored without
 * checks.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import java.time.ZonedDateTime;

public class FindPropertiesMailboxData extends FindPropertiesData {
  private final String mSubject;
  private final ZonedDateTime mDateReceived;
  private final String mDisplayTo;
  private final String mDisplayCc;
  private final String mDisplayBcc;
  /**
   * The boxed Byte and Boolean fields may hold null, so getImportance, isRead, isDraft and
   * hasAttachments can return null, and auto-unboxing them at a call site would throw
   * NullPointerException.
   */
  private final Byte mImportance;
  private final Boolean mRead;
  private final Boolean mDraft;
  private final String mPreview;
  private final Boolean mHasAttachments;
  private final String mFrom;

  /**
   * displayTo, displayCc and displayBcc sit side by side as Strings, so an argument order slip
   * compiles unnoticed.
   */
  public FindPropertiesMailboxData(
      final String subject,
      final ZonedDateTime dateReceived,
      final String displayTo,
      final String displayCc,
      final String displayBcc,
      final Byte importance,
      final Boolean read,
      final Boolean draft,
      final String preview,
      final Boolean hasAttachments,
      final String from) {
    mSubject = subject;
    mDateReceived = dateReceived;
    mDisplayTo = displayTo;
    mDisplayCc = displayCc;
    mDisplayBcc = displayBcc;
    mImportance = importance;
    mRead = read;
    mDraft = draft;
    mPreview = preview;
    mHasAttachments = hasAttachments;
    mFrom = from;
  }

  public String getSubject() {
    return mSubject;
  }

  public ZonedDateTime getDateReceived() {
    return mDateReceived;
  }

  public String getDisplayTo() {
    return mDisplayTo;
  }

  public String getDisplayCc() {
    return mDisplayCc;
  }

  public String getDisplayBcc() {
    return mDisplayBcc;
  }

  public Byte getImportance() {
    return mImportance;
  }

  public Boolean isRead() {
    return mRead;
  }

  public Boolean isDraft() {
    return mDraft;
  }

  public String getPreview() {
    return mPreview;
  }

  public Boolean hasAttachments() {
    return mHasAttachments;
  }

  public String getFrom() {
    return mFrom;
  }
}
