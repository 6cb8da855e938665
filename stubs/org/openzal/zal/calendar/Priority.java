/* Stand-in for the host mail server's ZAL layer: Priority. */
package org.openzal.zal.calendar;

public enum Priority
{
}
