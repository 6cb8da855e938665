/*
 * Combines child rules so that a match succeeds as soon as any child matches; with no children it
 * never matches. The children come from the varargs constructor or from the JSON array string
 * parsed by the parent class.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

public class OrFilterRule extends CompositeFilterRule
{
  private static final String OR_STRING = " OR ";
  private              List<FilterRule> mFilterRules = new ArrayList<FilterRule>(16);

  public OrFilterRule(@Nonnull FilterRule... filterRules)
  {
    // Arrays.asList gives a fixed-size list backed by the varargs array, which replaces the
    // initial ArrayList.
    mFilterRules = Arrays.asList(filterRules);
  }

  @JsonCreator
  protected OrFilterRule(@JsonProperty("rule") @Nonnull String rules) {
    // Jackson passes the "rule" property here as a JSON array string of child rules. A malformed
    // string throws an unchecked exception.
    mFilterRules = super.filterRuleListFromString(rules);
  }

  public boolean match(Account account, String userAgent)
  {
    for (FilterRule filterRule : this)
    {
      // Children are checked in order and later ones are skipped after the first match.
      if (filterRule.match(account, userAgent)) {
        return true;
      }
    }
    return false;
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OrFilterRule that = (OrFilterRule) o;

    // Child lists are compared in order, so reordering the same rules makes them unequal.
    if (!mFilterRules.equals(that.mFilterRules)) return false;

    return true;
  }

  public int hashCode() {
    return mFilterRules.hashCode();
  }

  @JsonIgnore
  public String getCompositionType() {
    return OR_STRING;
  }

  @Override
  public Iterator<FilterRule> iterator() {
    return mFilterRules.iterator();
  }
}
