/*
 * Stand-in for the host mail server's ZAL layer: the host's CacheEntryType.
 */
package org.openzal.zal;

public class CacheEntryType {
}
