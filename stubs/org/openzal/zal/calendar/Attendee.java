/* Stand-in for the host mail server's ZAL layer: Attendee. */
package org.openzal.zal.calendar;

public class Attendee
{
}
