/*
 * Immutable holder for the email values that EmailDataParser reads; it can also be rebuilt from
 * JSON through the annotated constructor, where each JSON name matches a constructor parameter.
 * Values the device left out are empty Optionals. Whether any number failed to parse travels with
 * the data as parsingError. interpret hands this object, with the action factory, to the
 * interpreter's overload for email data.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.List;
import java.util.Objects;

/**
 * The email fields a device sends in a Sync Add or Change: read state, flag and categories, and
 * for drafts (16.0) the recipients, subject, importance and body.
 */
public class MailCommandData implements ApplicationData
{
  private final Optional<Boolean>      mRead;
  private final Optional<MailFlagData> mFlagData;
  private final List<String>           mCategories;
  private final Optional<String>       mTo;
  private final Optional<String>       mCc;
  private final Optional<String>       mBcc;
  private final Optional<String>       mSubject;
  private final Optional<Integer>      mImportance;
  private final Optional<BodyData>     mBodyBase;
  private final boolean                mParsingError;

  @JsonCreator
  public MailCommandData(
    @JsonProperty("read") Optional<Boolean> read,
    @JsonProperty("flagData") Optional<MailFlagData> flagData,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("to") Optional<String> to,
    @JsonProperty("cc") Optional<String> cc,
    @JsonProperty("bcc") Optional<String> bcc,
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("importance") Optional<Integer> importance,
    @JsonProperty("bodyBase") Optional<BodyData> bodyBase,
    @JsonProperty("parsingError") boolean parsingError
  )
  {
    mRead = read;
    mFlagData = flagData;
    // The list is stored as passed, not copied, so later changes the caller makes to it show
    // through getCategories.
    mCategories = categories;
    mTo = to;
    mCc = cc;
    mBcc = bcc;
    mSubject = subject;
    mImportance = importance;
    mBodyBase = bodyBase;
    mParsingError = parsingError;
  }

  public Optional<Boolean> getRead()
  {
    return mRead;
  }

  public Optional<MailFlagData> getFlagData()
  {
    return mFlagData;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public Optional<String> getTo()
  {
    return mTo;
  }

  public Optional<String> getCc()
  {
    return mCc;
  }

  public Optional<String> getBcc()
  {
    return mBcc;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  public Optional<Integer> getImportance()
  {
    return mImportance;
  }

  /**
   * Annotated so the flag is written under "parsingError", the name the constructor reads it back
   * from.
   */
  @JsonProperty("parsingError")
  @Override
  public boolean hasParsingError()
  {
    return mParsingError;
  }

  /**
   * Left out of JSON because it is derived from bodyBase.
   */
  @JsonIgnore
  @Override
  public Optional<String> getBody()
  {
    // Empty both when there is no body and when the body has no data.
    return mBodyBase.hasValue() ? mBodyBase.getValue().getData() : Optional.<String>empty();
  }

  @Override
  public Optional<BodyData> getBodyBase()
  {
    return mBodyBase;
  }

  @Override
  public <T> T interpret(ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState actionFactory)
  {
    return interpreter.interpret(this, actionFactory);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof MailCommandData))
    {
      return false;
    }
    MailCommandData that = (MailCommandData) o;
    // The body is not compared, so two commands that differ only in body are equal.
    return Objects.equals(mRead, that.mRead) && Objects.equals(mFlagData, that.mFlagData)
      && Objects.equals(mCategories, that.mCategories) && Objects.equals(mSubject, that.mSubject)
      && Objects.equals(mTo, that.mTo) && Objects.equals(mCc, that.mCc) && Objects.equals(mBcc, that.mBcc)
      && Objects.equals(mImportance, that.mImportance) && mParsingError == that.mParsingError;
  }

  @Override
  public int hashCode()
  {
    // Hashes a subset of the fields that equals compares, which keeps equal objects at equal
    // hashes. Commands that differ only in cc, bcc, importance or parsingError share a hash.
    return Objects.hash(mRead, mFlagData, mCategories, mSubject, mTo);
  }
}
