/* Stand-in for the host mail server's ZAL layer: Sensitivity. */
package org.openzal.zal.calendar;

public enum Sensitivity
{
}
