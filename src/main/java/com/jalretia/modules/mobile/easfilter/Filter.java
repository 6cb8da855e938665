/*
 * Holds one EAS version filter as an immutable value made of a mode, a sorted set of versions and
 * a rule, and converts it to and from a JSON object. A caller first asks match with the account
 * and user agent, and only on a match calls apply, which hands the offered set and this filter's
 * versions to the mode. toJSON writes the mode name, the versions as strings, the serialized rule
 * and the blocking flag. fromJSON reads the same keys back and builds a BlockingFilter when the
 * flag is true. equals and hashCode compare the mode by its name.
 */
package com.jalretia.modules.mobile.easfilter;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.easfilter.modes.FilterMode;
import com.jalretia.modules.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.modules.mobile.easfilter.rules.FilterRule;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleDeserializer;
import com.jalretia.modules.mobile.easfilter.rules.FilterRuleSerializer;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.openzal.zal.Account;

/**
 * An EAS version filter: when its rule matches the account and user agent, its mode changes the
 * set of protocol versions offered with its own versions.
 */
public class Filter
{
  /**
   * JSON keys shared by toJSON and fromJSON; renaming one makes filters stored under the old key
   * unreadable.
   */
  private static final String MODE     = "mode";
  private static final String VERSIONS = "easversions";
  private static final String RULE     = "rule";
  private static final String BLOCKING = "blocking";

  private final FilterMode      mFilterMode;
  private final Set<EasVersion> mVersions;
  private final FilterRule      mFilterRule;

  public Filter(FilterMode filterMode, Set<EasVersion> versions, FilterRule filterRule)
  {
    mFilterMode = filterMode;
    // Copying into a TreeSet sorts the versions by EasVersion's ordering and drops duplicates, and
    // the unmodifiable wrapper means later changes to the caller's set cannot reach this filter,
    // so equals and hashCode stay stable.
    mVersions = Collections.unmodifiableSet(new TreeSet<EasVersion>(versions));
    mFilterRule = filterRule;
  }

  public FilterMode getFilterMode()
  {
    return mFilterMode;
  }

  public Set<EasVersion> getVersions()
  {
    return mVersions;
  }

  public FilterRule getFilterRule()
  {
    return mFilterRule;
  }

  /**
   * A blocking filter that matches stops the evaluation of the filters after it.
   */
  public boolean isBlocking()
  {
    return false;
  }

  public boolean match(Account account, String userAgent)
  {
    return mFilterRule.match(account, userAgent);
  }

  public Set<EasVersion> apply(Set<EasVersion> offered)
  {
    return mFilterMode.apply(offered, mVersions);
  }

  public JSONObject toJSON()
  {
    JSONArray versions = new JSONArray();
    for (EasVersion version : mVersions)
    {
      versions.put(version.toString());
    }
    // The rule goes in as its own JSON string rather than a nested object, which is why fromJSON
    // reads it back with getString and hands it to the deserializer.
    return new JSONObject()
      .put(MODE, mFilterMode.getName())
      .put(VERSIONS, versions)
      .put(RULE, new FilterRuleSerializer(mFilterRule).toJSONString())
      .put(BLOCKING, isBlocking());
  }

  public static Filter fromJSON(String serializedFilter) throws JSONException
  {
    JSONObject json = JSONObject.fromString(serializedFilter);
    FilterMode mode = new FilterModeFactory().fromString(json.getString(MODE));
    Set<EasVersion> versions = new TreeSet<EasVersion>();
    JSONArray versionArray = json.getJSONArray(VERSIONS);
    for (int i = 0; i < versionArray.length(); i++)
    {
      versions.add(new EasVersion(versionArray.getString(i)));
    }
    FilterRule rule = new FilterRuleDeserializer(json.getString(RULE)).fromJSONString();
    // A missing blocking key reads as false, so objects written without it come back as plain
    // filters.
    if (json.optBoolean(BLOCKING, false))
    {
      return new BlockingFilter(mode, versions, rule);
    }
    return new Filter(mode, versions, rule);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Comparing exact classes keeps a Filter and a BlockingFilter with the same mode, versions and
    // rule from being equal.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    Filter that = (Filter) o;
    // The mode is compared by name, so two mode instances from different factories still count as
    // the same mode.
    return mFilterMode.getName().equals(that.mFilterMode.getName())
      && mVersions.equals(that.mVersions)
      && mFilterRule.equals(that.mFilterRule);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three parts that equals compares, with the mode by name, so equal filters
    // hash alike.
    int result = mFilterMode.getName().hashCode();
    result = 31 * result + mVersions.hashCode();
    result = 31 * result + mFilterRule.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    return "[mode = " + mFilterMode.getName() + "; versions = " + mVersions + "; rule = " + mFilterRule
      + (isBlocking() ? "; blocking" : "") + "]";
  }
}
