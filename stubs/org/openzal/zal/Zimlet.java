/*
 * Stand-in for the host mail server's ZAL layer: the host's Zimlet.
 */
package org.openzal.zal;

public class Zimlet {
}
