/*
 * Carries one discovery exchange. The type string tells a request from an answer, the query kind
 * tells features from items, and an answer fills in features or results. Like every event, it
 * dispatches to its own interpreter overload.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.Collection;

/**
 * A service discovery request ("get") or its answer ("result"): the features of an address, or the
 * items, such as rooms, it holds.
 */
public class EventDiscovery extends Event
{
  /**
   * The constant names are lowercase, and toString and valueOf use these exact names.
   */
  public enum DiscoveryQuery
  {
    info,
    items
  }

  /**
   * One item of an answer: its address.
   */
  public static class Result
  {
    private final SpecificAddress mAddress;

    public Result(SpecificAddress address, String name)
    {
      mAddress = address;
    }

    public SpecificAddress getAddress()
    {
      return mAddress;
    }
  }

  /**
   * The same object as the base sender, typed as SpecificAddress so the override can return it.
   */
  private final SpecificAddress    mSender;
  private final String             mType;
  private final Collection<String> mFeatures;
  /**
   * Items of an answer; each item gives only an address.
   */
  private final Collection<Result> mResults;
  private final DiscoveryQuery     mDiscoveryQuery;

  public EventDiscovery(
    EventId id,
    SpecificAddress sender,
    Target target,
    String type,
    Collection<String> features,
    Collection<Result> results,
    DiscoveryQuery discoveryQuery
  )
  {
    super(id, sender, target);
    mSender = sender;
    mType = type;
    mFeatures = features;
    mResults = results;
    mDiscoveryQuery = discoveryQuery;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  /**
   * True only for the exact lowercase string "result"; any other value, including null, counts as
   * a request.
   */
  public boolean isResult()
  {
    return "result".equals(mType);
  }

  public Collection<String> getFeatures()
  {
    return mFeatures;
  }

  public Collection<Result> getResults()
  {
    return mResults;
  }

  public DiscoveryQuery getDiscoveryQuery()
  {
    return mDiscoveryQuery;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    // Calls the interpreter overload that takes an EventDiscovery.
    return interpreter.interpret(this);
  }
}
