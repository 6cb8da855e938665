/*
 * Holds one contact's fields as an ordered name-to-value map, plus its categories and optional
 * body, as built by ContactDataParser or rebuilt from JSON through the annotated constructor. The
 * field map is the only mutable state. getFields hands out the internal map itself, and setField
 * and removeField change it in place, so every holder of the object sees the same edits. interpret
 * passes this object, with the action factory, to the interpreter's overload for contacts.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The contact fields a device sends in a Sync Add or Change, keyed by the contact attribute names
 * of the mail store ("firstName", "email2", "birthday", "picture" ...).
 */
public class ContactCommandData implements ApplicationData, Iterable<Map.Entry<String, String>>
{
  private final Map<String, String> mFields;
  private final List<String>        mCategories;
  private final Optional<BodyData>  mBodyBase;

  @JsonCreator
  public ContactCommandData(
    @JsonProperty("fields") Map<String, String> fields,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("bodyBase") Optional<BodyData> bodyBase
  )
  {
    // The incoming map is copied into a LinkedHashMap, so later edits don't reach the caller's map
    // and iteration keeps the parser's insertion order; a null map makes this constructor throw.
    // Categories and body are kept as the given references.
    mFields = new LinkedHashMap<String, String>(fields);
    mCategories = categories;
    mBodyBase = bodyBase;
  }

  public Map<String, String> getFields()
  {
    return mFields;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public boolean hasField(String name)
  {
    return mFields.containsKey(name);
  }

  public Optional<String> getField(String name)
  {
    return Optional.ofNullable(mFields.get(name));
  }

  public void setField(String name, String value)
  {
    mFields.put(name, value);
  }

  public void removeField(String name)
  {
    mFields.remove(name);
  }

  /**
   * Iterates over a snapshot, so fields may be set while iterating.
   */
  @Override
  public Iterator<Map.Entry<String, String>> iterator()
  {
    // Calling remove on this iterator only drops the entry from the copied list, not from the
    // contact.
    return new ArrayList<Map.Entry<String, String>>(mFields.entrySet()).iterator();
  }

  @Override
  public ContactCommandData clone()
  {
    // Categories get a fresh list and the constructor copies the fields again, so the clone's
    // field map and category list are independent of this one; the body Optional is shared.
    return new ContactCommandData(mFields, new ArrayList<String>(mCategories), mBodyBase);
  }

  @Override
  public boolean hasParsingError()
  {
    return false;
  }

  @JsonIgnore
  @Override
  public Optional<String> getBody()
  {
    // A present body wins even when it holds no data: a body without data gives empty here, even
    // if a "notes" field is set.
    return mBodyBase.hasValue() ? mBodyBase.getValue().getData() : Optional.ofNullable(mFields.get("notes"));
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
    // The body is not compared, so two contacts that differ only in body are equal; null
    // categories on both sides count as equal.
    return o instanceof ContactCommandData && mFields.equals(((ContactCommandData) o).mFields)
      && Objects.equals(mCategories, ((ContactCommandData) o).mCategories);
  }

  @Override
  public int hashCode()
  {
    // Hashing only the fields stays consistent with equals, because equal objects always have
    // equal field maps.
    return mFields.hashCode();
  }
}
