/*
 * Records an account's last logon as a formatted timestamp, but only once the configured update
 * frequency has passed since the stored value. update compares the time parsed by getLastLogon
 * with the clock and writes a new string. Reading and writing share one formatter whose pattern is
 * picked from a server setting on first use and then cached.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class LastLogon
{
  private static final String FORMAT_TIME_INCLUDE_MILLIS = "yyyyMMddHHmmss.SSS'Z'";
  private static final String FORMAT_TIME_EXCLUDE_MILLIS = "yyyyMMddHHmmss'Z'";

  private final Provisioning            mProvisioning;
  private final Clock                   mClock;
  private       DateTimeFormatter       mDateTimeFormatter;

  @Inject
  public LastLogon(
      final Provisioning provisioning,
      final Clock        clock
  )
  {
    mProvisioning = provisioning;
    mClock = clock;
    mDateTimeFormatter = null;
  }

  /**
   * Built lazily: the fractional-seconds setting is read only on the first call, so later changes
   * to it are not seen by this instance.
   */
  private DateTimeFormatter getDateTimeFormatter()
  {
    if( mDateTimeFormatter == null )
    {
      if( mProvisioning.getLocalServer().isLdapGentimeFractionalSecondsEnabled() )
        mDateTimeFormatter = DateTimeFormat.forPattern( FORMAT_TIME_INCLUDE_MILLIS );
      else
        mDateTimeFormatter = DateTimeFormat.forPattern( FORMAT_TIME_EXCLUDE_MILLIS );
    }

    return mDateTimeFormatter;
  }

  public void update( final Account account )
  {
    try
    {
      long updateLogonFrequency = mProvisioning.getLastLogonTimestampFrequency();

      // A frequency of zero or less turns updates off.
      if (updateLogonFrequency > 0)
      {
        long lastLogon = getLastLogon( account );
        long now = mClock.now();
        // With frequency 60000 and a stored time of 1000, nothing is written until now reaches
        // 61000. With no stored value, lastLogon is 0.
        if (updateLogonFrequency + lastLogon <= now)
        {
          DateTimeFormatter dateTimeFormatter = getDateTimeFormatter();
          TimeZone zone = TimeZone.getTimeZone(ZoneId.systemDefault());
          long gmtTime;
          // The formatter has no zone of its own, so the instant is shifted back by the system
          // zone's offset, plus daylight saving when it applies, so that the printed wall-clock
          // time reads as UTC.
          if( zone.inDaylightTime( new Date( now ) ) )
          {
            gmtTime = now - (zone.getRawOffset() + zone.getDSTSavings());
          }
          else
          {
            gmtTime = now - zone.getRawOffset();
          }
          account.setLastLogonTime( dateTimeFormatter.print( gmtTime ) );
        }
      }
    }
    catch( Exception e )
    {
      ZELog.mobile.warn( ZEUtils.exceptionToString( e ) );
    }
  }

  public long getLastLogon( Account account )
  {
    return getLastLogon( account, 0 );
  }

  public long getLastLogon( Account account, long defaultTime )
  {
    String lastLogonStr = account.getLastLogonTime();
    long lastLogon = defaultTime;

    if( lastLogonStr != null )
    {
      lastLogon = getDateTimeFormatter().withZoneUTC().parseDateTime( lastLogonStr ).getMillis();
    }

    return lastLogon;
  }
}
