/*
 * Stand-in for the host mail server's ZAL layer: ZimbraLog, the server's log categories, written
 * through log4j.
 */
package org.openzal.zal.log;

import org.apache.log4j.Logger;

public class ZimbraLog
{
  public static final Logger mailbox = Logger.getLogger("zimbra.mailbox");
  public static final Logger extensions = Logger.getLogger("zimbra.extensions");
}
