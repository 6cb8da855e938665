/*
 * Stand-in for the host mail server's ZAL layer: the host's ACE.
 */
package org.openzal.zal;

public class ACE {
}
