/*
 * Stand-in for a class of the host mail server that the code names: ZimbraLog, the server's log
 * categories, written through log4j.
 */
package com.zimbra.common.util;

import org.apache.log4j.Logger;

public class ZimbraLog
{
  public static final Logger account = Logger.getLogger("zimbra.account");
}
