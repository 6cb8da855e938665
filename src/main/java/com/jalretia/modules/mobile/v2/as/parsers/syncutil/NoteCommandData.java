/*
 * Immutable holder for a note's subject, optional body and categories, built by NoteDataParser or
 * from JSON through the annotated constructor. It never reports a parsing error. interpret hands
 * this object, with the action factory, to the interpreter's overload for notes.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.List;
import java.util.Objects;

/**
 * The note fields a device sends in a Sync Add or Change.
 */
public class NoteCommandData implements ApplicationData
{
  private final Optional<String>   mSubject;
  private final Optional<BodyData> mBodyBase;
  private final List<String>       mCategories;

  @JsonCreator
  public NoteCommandData(
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("bodyBase") Optional<BodyData> bodyBase,
    @JsonProperty("categories") List<String> categories
  )
  {
    mSubject = subject;
    mBodyBase = bodyBase;
    // The list is stored as given, not copied.
    mCategories = categories;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  @Override
  public boolean hasParsingError()
  {
    return false;
  }

  @Override
  public Optional<String> getBody()
  {
    // Empty both with no body and with a body that has no data; unlike contacts, there is no
    // fallback field.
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
    // The body is left out of equality, so notes that differ only in body are equal; hashCode uses
    // the same two fields.
    return o instanceof NoteCommandData && Objects.equals(mSubject, ((NoteCommandData) o).mSubject)
      && Objects.equals(mCategories, ((NoteCommandData) o).mCategories);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mSubject, mCategories);
  }
}
