/* Stand-in for the host mail server's ZAL layer: Appointment. */
package org.openzal.zal;

public class Appointment
{
}
