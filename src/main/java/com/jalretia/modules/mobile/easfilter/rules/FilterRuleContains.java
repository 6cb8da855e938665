/*
 * Matches when the lower-cased user agent contains the rule text, which is lower-cased once at
 * construction; the account is ignored.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

/**
 * This rule matches if the given string contains the string
 * passed in the consturctor (ignore case).
 *
 * Examples
 * Matching rule: opensync
 * User-agent: Android/OpenSync 1.0
 *
 *
 * Not Matching rule: android
 * User-agent: BBiOS/OpenSync 1.0
 */

public class FilterRuleContains implements FilterRule
{
  private String mStringToBeContained;

  @JsonCreator
  public FilterRuleContains(@JsonProperty("rule") @Nonnull String stringToBeContained)
  {
    // This lower-casing pairs with lower-casing the user agent in match. For example, rule
    // "OpenSync" is stored as "opensync" and matches "Android/OpenSync 1.0".
    mStringToBeContained = stringToBeContained.toLowerCase();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof FilterRuleContains)) {
      return false;
    }

    FilterRuleContains other = (FilterRuleContains) obj;

    return mStringToBeContained.equals(other.mStringToBeContained);
  }

  public int hashCode() {
    return mStringToBeContained.hashCode();
  }

  public boolean match(@Nonnull Account account, @Nonnull String userAgent)
  {
    // An empty rule matches every user agent, since every string contains the empty string;
    // isRuleSyntacticallyValid reports that case.
    return userAgent.toLowerCase().contains(mStringToBeContained);
  }

  public String getRule() {
    return mStringToBeContained;
  }

  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    // There is no trim here, unlike the account and domain rules. A rule of spaces therefore
    // passes and then requires the user agent to contain those spaces.
    if (mStringToBeContained.isEmpty()) {
      return new ZxPair<Boolean, String>(false, "String to be contained must not be null or empty");
    } else {
      return new ZxPair<Boolean, String>(true, "");
    }
  }

  public String toString() {
    return "[type = contains; rule = " + mStringToBeContained + "]";
  }
}
