/*
 * Stand-in for the host mail server's ZAL layer: Clock, the source of the current time.
 */
package org.openzal.zal.lib;

import java.util.Calendar;

public interface Clock
{
  long now();

  Calendar getCurrentTime();

  Calendar getDaysFromNow(int days);
}
