/*
 * Parses the interval parameter into milliseconds with toMillis, stores the result in the global
 * configuration and answers with the text as given. toMillis trims and lower-cases the text,
 * strips one trailing m, h or d as the unit, and rejects empty, negative or non-numeric amounts
 * with InvalidValueForParameter.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.concurrent.TimeUnit;

/**
 * Sets how often administrators are told about new quarantined devices: an interval such as
 * "45m", "6h" or "1d" (a bare number is in minutes), 0 to stop the notifications.
 */
public class AbqSetNotificationIntervalHandler extends ZEPAPIHandler
{
  private final ConfigProvider mConfigProvider;

  @Inject
  public AbqSetNotificationIntervalHandler(ConfigProvider configProvider)
  {
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    long millis = toMillis(context.getParameter("interval"));
    mConfigProvider.getGlobalConfig().setAbqNotificationInterval(millis);
    return new ZEPAPIResponse().setOk().setMessage("Notification interval set to " + context.getParameter("interval"));
  }

  static long toMillis(String interval) throws ZxError
  {
    // Null is treated like blank input, so both end in the same error.
    String value = interval == null ? "" : interval.trim().toLowerCase();
    if (value.isEmpty())
    {
      throw new InvalidValueForParameter("interval");
    }
    TimeUnit unit = TimeUnit.MINUTES;
    char last = value.charAt(value.length() - 1);
    // Only the last character picks the unit: "6H" becomes "6h" and so 6 hours, while "2w" keeps
    // minutes and then fails to parse.
    if (last == 'm' || last == 'h' || last == 'd')
    {
      unit = last == 'm' ? TimeUnit.MINUTES : last == 'h' ? TimeUnit.HOURS : TimeUnit.DAYS;
      // A bare unit such as "h" leaves an empty string here, which Long.parseLong rejects.
      value = value.substring(0, value.length() - 1);
    }
    try
    {
      long amount = Long.parseLong(value);
      if (amount < 0)
      {
        throw new InvalidValueForParameter("interval");
      }
      // For example "1d" gives 86400000 ms and "0" gives 0; TimeUnit.toMillis saturates at
      // Long.MAX_VALUE instead of overflowing on huge amounts.
      return unit.toMillis(amount);
    }
    catch (NumberFormatException e)
    {
      // Text such as "1.5h" or "abc" ends here.
      throw new InvalidValueForParameter("interval");
    }
  }
}
