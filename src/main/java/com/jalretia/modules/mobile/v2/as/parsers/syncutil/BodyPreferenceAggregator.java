package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The body preferences a client sent, in the order it sent them.
 */
public class BodyPreferenceAggregator
{
  private final List<BodyPreference> mBodyPreferenceList;

  @JsonCreator
  public BodyPreferenceAggregator(@JsonProperty("bodyPreferenceList") List<BodyPreference> bodyPreferenceList)
  {
    mBodyPreferenceList = new ArrayList<BodyPreference>(bodyPreferenceList);
  }

  public List<BodyPreference> getBodyPreferenceList()
  {
    return mBodyPreferenceList;
  }

  /**
   * The preference for the first of the given types, in the order given, that the client asked
   * for. When it asked for none of them, its first preference; when it sent none, plain text with
   * no truncation.
   */
  public BodyPreference getBestBodyPreference(BodyPreferenceType... types)
  {
    for (BodyPreferenceType type : types)
    {
      for (BodyPreference bodyPreference : mBodyPreferenceList)
      {
        if (bodyPreference.getType() == type)
        {
          return bodyPreference;
        }
      }
    }
    if (!mBodyPreferenceList.isEmpty())
    {
      return mBodyPreferenceList.get(0);
    }
    return new BodyPreference(
      BodyPreferenceType.PlainText,
      com.jalretia.lib.Optional.<Integer>empty(),
      com.jalretia.lib.Optional.<Integer>empty(),
      com.jalretia.lib.Optional.<Boolean>empty()
    );
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BodyPreferenceAggregator
      && mBodyPreferenceList.equals(((BodyPreferenceAggregator) o).mBodyPreferenceList);
  }

  @Override
  public int hashCode()
  {
    return mBodyPreferenceList.hashCode();
  }
}
