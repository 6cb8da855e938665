/*
 * Stand-in for the host mail server's ZAL layer: the host's Mime.
 */
package org.openzal.zal;

public class Mime {
}
