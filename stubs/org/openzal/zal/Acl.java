/*
 * Stand-in for the host mail server's ZAL layer: the host's Acl.
 */
package org.openzal.zal;

public class Acl {
}
