/*
 * Combines child filter rules so that an account and user agent match only when every child
 * matches. The children come either from the varargs constructor or from a JSON array string
 * parsed by the parent's filterRuleListFromString. Iterating over the children drives matching
 * here and serialization, validation and printing in the parent class.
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

public class AndFilterRule extends CompositeFilterRule
{
  private static final String AND_STRING = " AND ";
  private              List<FilterRule> mFilterRules = new ArrayList<FilterRule>(16);

  public AndFilterRule(@Nonnull FilterRule... filterRules)
  {
    // Arrays.asList returns a fixed-size list backed by the varargs array, which replaces the
    // initial ArrayList. Calling with no arguments gives an empty list.
    mFilterRules = Arrays.asList(filterRules);
  }

  @JsonCreator
  protected AndFilterRule(@JsonProperty("rule") @Nonnull String rules) {
    mFilterRules = super.filterRuleListFromString(rules);
  }

  public boolean match(Account account, String userAgent)
  {
    for (FilterRule filterRule : this)
    {
      // Stops at the first child that fails. With no children the loop never runs, so an empty
      // rule matches everything.
      if (!filterRule.match(account, userAgent)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AndFilterRule that = (AndFilterRule) o;

    // List equality compares children in order, so the same rules in a different order are not
    // equal.
    if (!mFilterRules.equals(that.mFilterRules)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return mFilterRules.hashCode();
  }

  @JsonIgnore
  public String getCompositionType() {
    return AND_STRING;
  }

  @Override
  public Iterator<FilterRule> iterator() {
    return mFilterRules.iterator();
  }
}
