/*
 * Matches an account against a stored, lower-cased email text by delegating the comparison to
 * ZEUtils.emailMatchAccount; the user agent is ignored.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

/**
 * This rule matches with email address and email
 * prefix.
 */
public class FilterRuleAccount implements FilterRule
{
  private final String mAccountString;

  @JsonCreator
  public FilterRuleAccount(@JsonProperty("rule") @Nonnull String accountString)
  {
    // Lower-casing here makes equality, hashing and getRule independent of the input's case. A
    // null argument throws NullPointerException.
    mAccountString = accountString.toLowerCase();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof FilterRuleAccount)) {
      return false;
    }
    FilterRuleAccount other = (FilterRuleAccount) obj;
    return mAccountString.equals(other.mAccountString);
  }

  public boolean match(Account account, String userAgent)
  {
    return ZEUtils.emailMatchAccount(account, mAccountString);
  }

  public String getRule() {
    return mAccountString;
  }

  public ZxPair<Boolean, String> isRuleSyntacticallyValid() {
    // The trim rejects a rule made only of spaces, although the stored value keeps its spaces. On
    // success the message in the pair is empty.
    if (mAccountString.trim().isEmpty()) {
      return new ZxPair<Boolean, String>(false, "String to be contained must not be null or empty");
    }
    return new ZxPair<Boolean, String>(true, "");
  }

  public int hashCode() {
    return mAccountString.hashCode();
  }

  public String toString() {
    return "[type = account; rule = " + mAccountString + "]";
  }
}
