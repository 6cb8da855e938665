/*
 * Stand-in for the host mail server's ZAL layer: the host's Domain.
 */
package org.openzal.zal;

public class Domain {
}
