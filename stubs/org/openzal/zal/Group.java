/*
 * Stand-in for the host mail server's ZAL layer: the host's Group.
 */
package org.openzal.zal;

public class Group {
}
