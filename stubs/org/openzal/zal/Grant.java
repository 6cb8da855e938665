/*
 * Stand-in for the host mail server's ZAL layer: the host's Grant.
 */
package org.openzal.zal;

public class Grant {
}
