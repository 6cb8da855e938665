/*
 * Keeps the yearly peak of active EAS mailboxes in one config entry as "id:year:count", read back
 * against a caller-supplied id and the clock's current year. A stored value for a different id or
 * year reads as a zero count for the current year, and any write whose year is not the current one
 * is dropped, so the stored peak never crosses into another year.
 */
package com.jalretia.modules.mobile.services.eas;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;

import java.util.Calendar;

import org.openzal.zal.lib.Clock;

/**
* In order to collect the eas stat we use an hash of the orderid taken from license
*/
public class ActiveEasReadWriter
{
  private static final String sMaxEasActivated = "max-eas-activated";
  private final ConfigAccessor mConfigAccessor;
  private final Clock mClock;

  @Inject
  public ActiveEasReadWriter(ConfigAccessor configAccessor, Clock clock)
  {
    mConfigAccessor = configAccessor;
    mClock = clock;
  }

  private int getCurrentYear()
  {
    return mClock.getCurrentTime().get(Calendar.YEAR);
  }

  public EasCount readValue(String uniqueId)
  {
    // A missing entry defaults to the empty string, which splits into a single token and so falls
    // through to a fresh zero count.
    String config = mConfigAccessor.get(sMaxEasActivated, "");
    String []tokens = config.split(":");
    EasCount result;
    // Anything other than exactly three tokens, such as an id containing ':', is treated as
    // absent; numeric fields that do not parse throw NumberFormatException to the caller.
    if(tokens.length == 3) {
      result = new EasCount(tokens[0], Integer.parseInt(tokens[1]), Long.parseLong(tokens[2]));
      if( result.getYear() == getCurrentYear() && result.getUniqueId().equals(uniqueId) ){
        return result;
      }
    }

    return new EasCount(uniqueId, getCurrentYear(), 0);
  }

  public void writeValue(EasCount count)
  {
    // Counts carried over from another year are ignored rather than overwriting the current year's
    // entry.
    if(  count.getYear() != getCurrentYear()) {
      return;
    }

    mConfigAccessor.set(sMaxEasActivated, count.getUniqueId()+":"+count.getYear()+":"+count.getNumActiveMailboxes());
    mConfigAccessor.flush();
  }

}
