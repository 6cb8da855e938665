/*
 * Forwards the Powerstore module's log messages to the mailbox logger of ZimbraLog, and holds one
 * shared instance. write() maps each severity to the logger method of the same rank. It drops any
 * message below the threshold returned by getLevel().
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.writers.ZELogWriter;

import org.openzal.zal.log.ZimbraLog;

@Singleton
public class ZEPowerstoreLogWriter extends ZELogWriter
{
  @Inject
  public ZEPowerstoreLogWriter( )
  {
  }

  @Override
  public int getPriority( )
  {
    return 110;
  }

  @Override
  public boolean isUserVisible( )
  {
    return false;
  }

  @Override
  public String getName( )
  {
    return ModuleName.POWERSTORE.getCommercialName() + " Logger";
  }

  @Override
  public String getDescription( )
  {
    return "Logging " + ModuleName.POWERSTORE.getCommercialName() + " module";
  }

  @Override
  public boolean write(
    final SeverityLevel level,
    final LogContext ctxt,
    final String msg
  )
  {
    // SeverityLevel is an enum, so compareTo follows declaration order. A message passes when its
    // level is declared at or after the configured one.
    if (level.compareTo(this.getLevel( )) >= 0)
    {
      switch(level)
      {
        case DEBUG:
          ZimbraLog.mailbox.debug(msg);
          break;
        case INFORMATION:
          ZimbraLog.mailbox.info(msg);
          break;
        case WARNING:
          ZimbraLog.mailbox.warn(msg);
          break;
        case ERROR:
          ZimbraLog.mailbox.error(msg);
          break;
        case CRITICAL:
          ZimbraLog.mailbox.fatal(msg);
          break;
      }
      // True means the message met the threshold and went to the mailbox logger. False means it
      // was filtered out.
      return true;
    }
    return false;
  }

  @Override
  public boolean isLogged(final SeverityLevel level)
  {
    return level.compareTo(this.getLevel()) >= 0;
  }

  @Override
  public void flush()
  {
  }
}
