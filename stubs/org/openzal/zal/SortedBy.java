/*
 * Stand-in for the host mail server's ZAL layer: SortedBy, the order of search results.
 */
package org.openzal.zal;

public enum SortedBy
{
  NONE,
  DATE_ASC,
  DATE_DESC
}
