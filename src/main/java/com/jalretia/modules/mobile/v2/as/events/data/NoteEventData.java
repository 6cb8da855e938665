/*
 * Immutable holder for a note sent to the device: a subject, a body, a category list and a last
 * modification time. Jackson fills it through the annotated constructor, and it is read back
 * through the getters. It has no encode method of its own.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * A note as sent to the device.
 */
public class NoteEventData
{
  private final String mSubject;
  private final String mBody;
  private final List<String> mCategories;
  private final ZonedDateTime mLastModifiedDate;

  @JsonCreator
  public NoteEventData(
    @JsonProperty("subject") String subject,
    @JsonProperty("body") String body,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("lastModifiedDate") ZonedDateTime lastModifiedDate
  )
  {
    mSubject = subject;
    mBody = body;
    // The list is kept by reference, so changes to the caller's list show through getCategories.
    // There is no hasCategories test here, so readers check for null or empty themselves.
    mCategories = categories;
    mLastModifiedDate = lastModifiedDate;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public String getBody()
  {
    return mBody;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public ZonedDateTime getLastModifiedDate()
  {
    return mLastModifiedDate;
  }
}
