/*
 * Stand-in for the host mail server's ZAL layer: the host's ResultCode.
 */
package org.openzal.zal.ldap;

public class ResultCode {
}
