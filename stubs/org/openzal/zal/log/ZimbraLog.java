/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraLog.
 */
package org.openzal.zal.log;

public class ZimbraLog {
}
