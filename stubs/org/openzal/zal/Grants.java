/*
 * Stand-in for the host mail server's ZAL layer: the host's Grants.
 */
package org.openzal.zal;

public class Grants {
}
