/* Stand-in for the host mail server's ZAL layer: RecurrenceId. */
package org.openzal.zal.calendar;

public class RecurrenceId
{
}
