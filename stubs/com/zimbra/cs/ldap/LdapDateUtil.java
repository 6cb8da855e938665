/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapDateUtil (host class named by the code).
 */
package com.zimbra.cs.ldap;

public class LdapDateUtil {
}
