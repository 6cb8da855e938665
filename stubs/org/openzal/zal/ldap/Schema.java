/*
 * Stand-in for the host mail server's ZAL layer: the host's Schema.
 */
package org.openzal.zal.ldap;

public class Schema {
}
