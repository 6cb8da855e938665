/*
 * Creates the four filter modes once per factory instance and looks them up by name. Each mode is
 * an anonymous subclass of SimpleFilterMode whose apply returns a new sorted set, leaving the
 * caller's sets as they were. A mode's name doubles as its equality, hash and text. fromString
 * accepts the names in any letter case and rejects anything else.
 */
package com.jalretia.modules.mobile.easfilter.modes;

import com.jalretia.modules.mobile.easfilter.EasVersion;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maps the mode names "add", "subtract", "fixed" and "limit" to their modes.
 */
public class FilterModeFactory
{
  public static final String ADD      = "add";
  public static final String SUBTRACT = "subtract";
  public static final String FIXED    = "fixed";
  public static final String LIMIT    = "limit";

  /**
   * A LinkedHashMap keeps insertion order, so the error message always lists the modes as add,
   * subtract, fixed, limit.
   */
  private final Map<String, FilterMode> mModeMap = new LinkedHashMap<String, FilterMode>();

  public FilterModeFactory()
  {
    mModeMap.put(ADD, new SimpleFilterMode(ADD)
    {
      @Override
      public Set<EasVersion> apply(Set<EasVersion> offered, Set<EasVersion> filterVersions)
      {
        Set<EasVersion> result = new TreeSet<EasVersion>(offered);
        // Union: offered {12.1, 14.0} with filter {16.0} gives {12.1, 14.0, 16.0}.
        result.addAll(filterVersions);
        return result;
      }
    });
    mModeMap.put(SUBTRACT, new SimpleFilterMode(SUBTRACT)
    {
      @Override
      public Set<EasVersion> apply(Set<EasVersion> offered, Set<EasVersion> filterVersions)
      {
        Set<EasVersion> result = new TreeSet<EasVersion>(offered);
        // Difference: offered {12.1, 14.0, 14.1} minus filter {14.0} gives {12.1, 14.1}.
        result.removeAll(filterVersions);
        return result;
      }
    });
    mModeMap.put(FIXED, new SimpleFilterMode(FIXED)
    {
      @Override
      public Set<EasVersion> apply(Set<EasVersion> offered, Set<EasVersion> filterVersions)
      {
        // The offered versions are ignored; the result is exactly the filter's versions, even when
        // that set is empty.
        return new TreeSet<EasVersion>(filterVersions);
      }
    });
    // Keeps the offered versions that are not newer than the newest version of the filter.
    mModeMap.put(LIMIT, new SimpleFilterMode(LIMIT)
    {
      @Override
      public Set<EasVersion> apply(Set<EasVersion> offered, Set<EasVersion> filterVersions)
      {
        Set<EasVersion> result = new TreeSet<EasVersion>();
        // With no filter versions there is no maximum, so nothing is offered; Collections.max
        // would throw on an empty set.
        if (filterVersions.isEmpty())
        {
          return result;
        }
        // Only the newest filter version counts: filter {12.1, 14.0} with offered {12.1, 14.0,
        // 14.1, 16.0} keeps {12.1, 14.0}.
        EasVersion max = Collections.max(filterVersions);
        for (EasVersion version : offered)
        {
          if (version.isAtMost(max))
          {
            result.add(version);
          }
        }
        return result;
      }
    });
  }

  public FilterMode fromString(String mode)
  {
    // A null name skips the lookup and ends in the same error as an unknown one; lower-casing lets
    // "LIMIT" or "Add" match.
    FilterMode filterMode = mode == null ? null : mModeMap.get(mode.toLowerCase());
    if (filterMode == null)
    {
      throw new InvalidParameterException("Invalid mode " + mode + ". Valid modes: " + mModeMap.keySet());
    }
    return filterMode;
  }

  private abstract static class SimpleFilterMode implements FilterMode
  {
    private final String mName;

    SimpleFilterMode(String name)
    {
      mName = name;
    }

    @Override
    public String getName()
    {
      return mName;
    }

    @Override
    public boolean equals(Object obj)
    {
      // Any FilterMode with the same name counts as equal, not only SimpleFilterMode instances.
      return obj instanceof FilterMode && mName.equals(((FilterMode) obj).getName());
    }

    @Override
    public int hashCode()
    {
      return mName.hashCode();
    }

    @Override
    public String toString()
    {
      return mName;
    }
  }
}
