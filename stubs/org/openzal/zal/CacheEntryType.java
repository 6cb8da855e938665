/*
 * Stand-in for the host mail server's ZAL layer: CacheEntryType, the kinds of cached directory
 * entry that Provisioning.flushCache empties.
 */
package org.openzal.zal;

public enum CacheEntryType
{
  all,
  account,
  cos,
  domain,
  group,
  server,
  zimlet
}
