/*
 * Stand-in for a class of the host mail server that the code names: ZimbraLog, the server's log
 * categories, written through log4j.
 */
package com.zimbra.common.util;

public class ZimbraLog
{
  public static final Log account = new Log("zimbra.account");
}
