/*
 * Stand-in for the host mail server's ZAL layer: the host's LDIFWriter.
 */
package org.openzal.zal.ldap;

public class LDIFWriter {
}
