/*
 * Contract for rules that decide whether an account and user agent match. Jackson stores each
 * concrete class name in a "class" property so the right type can be rebuilt.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalretia.lib.ZxPair;

import org.openzal.zal.Account;

@JsonTypeInfo(
  use      = JsonTypeInfo.Id.CLASS,
  include  = JsonTypeInfo.As.PROPERTY,
  property = "class")
public interface FilterRule
{
  public boolean match(Account account, String userAgent);

  public String getRule();
  public ZxPair<Boolean, String> isRuleSyntacticallyValid();
}
