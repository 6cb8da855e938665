/*
 * Stand-in for the host mail server's ZAL layer: SearchScope, the depth of a directory search,
 * handed on to the UnboundID SDK's scopes.
 */
package org.openzal.zal.ldap;

public enum SearchScope
{
  BASE(com.unboundid.ldap.sdk.SearchScope.BASE),
  ONE(com.unboundid.ldap.sdk.SearchScope.ONE),
  SUB(com.unboundid.ldap.sdk.SearchScope.SUB);

  private final com.unboundid.ldap.sdk.SearchScope mScope;

  SearchScope(com.unboundid.ldap.sdk.SearchScope scope)
  {
    mScope = scope;
  }

  com.unboundid.ldap.sdk.SearchScope toUnboundId()
  {
    return mScope;
  }
}
