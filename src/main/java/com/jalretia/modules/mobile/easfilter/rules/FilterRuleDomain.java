/*
 * Matches when the account's domain name equals the lower-cased rule text; the user agent is
 * ignored.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

/**
 * This rule matches with an account domain.
 */
public class  FilterRuleDomain implements FilterRule
{
  private final String mDomainString;

  @JsonCreator
  public FilterRuleDomain(@JsonProperty("rule") @Nonnull String domainString)
  {
    // Lower-casing the rule keeps equality and hashing independent of the input's case.
    mDomainString = domainString.toLowerCase();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof FilterRuleDomain)) {
      return false;
    }
    FilterRuleDomain other = (FilterRuleDomain) obj;
    return mDomainString.equals(other.mDomainString);
  }

  public boolean match(Account account, String userAgent)
  {
    // The comparison is exact and case-sensitive against getDomainName, so a match needs that
    // value to be lower case. A null domain name gives false.
    return mDomainString.equals(account.getDomainName());
  }

  public String getRule() {
    return mDomainString;
  }

  public ZxPair<Boolean, String> isRuleSyntacticallyValid() {
    // The trim rejects a domain made only of whitespace; on success the message is empty.
    if (mDomainString.trim().isEmpty()) {
      return new ZxPair<Boolean, String>(false, "String to be contained must not be null or empty");
    }
    return new ZxPair<Boolean, String>(true, "");
  }

  public int hashCode() {
    return mDomainString.hashCode();
  }

  public String toString() {
    return "[type = domain; rule = " + mDomainString + "]";
  }
}
