/*
 * Stand-in for a class of the host mail server that the code names: Log, one of the server's log
 * categories, whose messages are format strings (String.format) written through log4j.
 */
package com.zimbra.common.util;

import org.apache.log4j.Logger;

public class Log
{
  private final Logger mLogger;

  Log(String category)
  {
    mLogger = Logger.getLogger(category);
  }

  public void info(String format, Object... args)
  {
    if (mLogger.isInfoEnabled())
    {
      mLogger.info(args.length == 0 ? format : String.format(format, args));
    }
  }
}
