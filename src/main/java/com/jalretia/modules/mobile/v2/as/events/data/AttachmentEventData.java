/*
 * Holds one attachment of a calendar event as read from JSON: a file name, a reference string, how
 * it is attached, an optional size and an optional content id. Instances act as value objects,
 * because equals and hashCode compare all five fields, so they can be used in sets or as map keys.
 * toString prints the same five fields.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

public class AttachmentEventData
{
  /**
   * Under default settings Jackson binds the JSON method string to a constant by its exact name,
   * so renaming a constant changes the accepted input.
   */
  public enum Method {
    Attachment,
    Embedded,
    Inline
  }
  private final String     mAttachmentFileName;
  private final String     mAttachmentReference;
  private final Method     mMethod;
  private final Integer    mAttachmentSize;
  private final Optional<String> mAttachmentContentId;

  /**
   * attachmentSize is boxed, so it can arrive null. equals and hashCode below treat a null size
   * as a value of its own.
   */
  @JsonCreator
  public AttachmentEventData(@JsonProperty( "attachmentReference" ) String attachmentReference,
                           @JsonProperty( "attachmentFileName" ) String attachmentFileName,
                           @JsonProperty( "method" ) Method method,
                           @JsonProperty( "attachmentSize" ) Integer attachmentSize,
                           @JsonProperty( "attachmentContentId" ) Optional<String> attachmentContentId)
  {
    this.mAttachmentFileName = attachmentFileName;
    this.mAttachmentReference = attachmentReference;
    this.mMethod = method;
    this.mAttachmentSize = attachmentSize;
    this.mAttachmentContentId = attachmentContentId;
  }

  public String getAttachmentFileName()
  {
    return mAttachmentFileName;
  }

  public String getAttachmentReference()
  {
    return mAttachmentReference;
  }

  public Method getMethod()
  {
    return mMethod;
  }

  public Integer getAttachmentSize()
  {
    return mAttachmentSize;
  }

  public Optional<String> getAttachmentContentId()
  {
    return mAttachmentContentId;
  }

  @Override
  public String toString()
  {
    return "AttachmentEventData{"
          + "mAttachmentFileName='" + mAttachmentFileName + '\''
          + ", mAttachmentReference='" + mAttachmentReference + '\''
          + ", mMethod=" + mMethod
          + ", mAttachmentSize=" + mAttachmentSize
          + ", mAttachmentContentId=" + mAttachmentContentId
          + '}';
  }

  /**
   * All fields but mAttachmentSize are dereferenced, so equals expects them non-null. mMethod is compared by
   * identity, which is exact for enum constants.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AttachmentEventData that = (AttachmentEventData) o;

    if (!mAttachmentFileName.equals(that.mAttachmentFileName)) return false;
    if (!mAttachmentReference.equals(that.mAttachmentReference)) return false;
    if (this.mMethod != that.mMethod) return false;
    // A null size equals only another null size; a non-null size uses Integer.equals, so the
    // number itself decides, not box identity.
    if (this.mAttachmentSize != null ? !this.mAttachmentSize.equals(that.mAttachmentSize) : that.mAttachmentSize != null) return false;
    return this.mAttachmentContentId.equals(that.mAttachmentContentId);
  }

  /**
   * Folds the fields in the same order as equals with the usual 31 multiplier, and maps a null
   * size to 0 so two null sizes hash alike. For example, if every other part hashed to 0 and the
   * size were 5, the steps give 0, 0, 0, 5, then 31*5+0 = 155.
   */
  @Override
  public int hashCode()
  {
    int result = mAttachmentFileName.hashCode();
    result = 31 * result + mAttachmentReference.hashCode();
    result = 31 * result + mMethod.hashCode();
    result = 31 * result + (mAttachmentSize != null ? mAttachmentSize.hashCode() : 0);
    result = 31 * result + mAttachmentContentId.hashCode();
    return result;
  }
}
