/*
 * Stand-in for the host mail server's ZAL layer: the host's CalendarResource.
 */
package org.openzal.zal;

public class CalendarResource {
}
