/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraLog (host class named by the code).
 */
package com.zimbra.common.util;

public class ZimbraLog {
}
