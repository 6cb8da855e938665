/*
 * Stand-in for the host mail server's ZAL layer: the host's QName.
 */
package org.openzal.zal.soap;

public class QName {
}
