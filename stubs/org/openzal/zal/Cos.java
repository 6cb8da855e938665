/*
 * Stand-in for the host mail server's ZAL layer: the host's Cos.
 */
package org.openzal.zal;

public class Cos {
}
