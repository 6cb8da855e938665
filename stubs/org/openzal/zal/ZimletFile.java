/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimletFile.
 */
package org.openzal.zal;

public class ZimletFile {
}
