/* Stand-in for the host mail server's ZAL layer: FreeBusyStatus, how an appointment shows in
 * free/busy. */
package org.openzal.zal.calendar;

public enum FreeBusyStatus
{
  Free,
  Busy,
  BusyTentative,
  BusyUnavailable,
  NoData
}
