/* Stand-in for the host mail server's ZAL layer: MapTimeZone. */
package org.openzal.zal.calendar;

public class MapTimeZone
{
}
