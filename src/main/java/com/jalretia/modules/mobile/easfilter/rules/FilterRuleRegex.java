package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

/**
 * This rule matches if the given string respects the regex
 * passed in the constructor (ignore case).
 *
 * Examples
 * Matching rule: .*android.*
 * User-agent: Android/OpenSync 1.0
 *
 *
 * Not Matching rule: .*bbword.*
 * User-agent: BBiOS/OpenSync 1.0
 */
public class FilterRuleRegex implements FilterRule
{
  private String mRegex;

  @JsonCreator
  public FilterRuleRegex(@JsonProperty("rule") @Nonnull String regex)
  {
    // The pattern is kept as given because match() compiles it with case-insensitive flags, which
    // makes matching case-insensitive.
    mRegex = regex;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof FilterRuleRegex)) {
      return false;
    }
    FilterRuleRegex other = (FilterRuleRegex) obj;
    return mRegex.equals(other.mRegex);
  }

  public int hashCode() {
    return mRegex.hashCode();
  }

  public boolean match(@Nonnull Account account, @Nonnull String userAgent)
  {
    // Matcher.matches requires the whole user agent to match, hence ".*android.*" and not
    // "android". The pattern is compiled on every call, and an invalid pattern throws here.
    return Pattern.compile(mRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(userAgent).matches();
  }

  public String getRule()
  {
    return mRegex;
  }

  /**
   * Compiles once only to report the syntax error message.
   */
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    try {
      Pattern.compile(mRegex);
    } catch (PatternSyntaxException e) {
      return new ZxPair<Boolean, String>(false, e.getMessage());
    }
    return new ZxPair<Boolean, String>(true, "");
  }

  public String toString() {
    return "[type = regex; rule = " + mRegex + "]";
  }
}
