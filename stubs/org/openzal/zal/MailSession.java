/*
 * Stand-in for the host mail server's ZAL layer: the host's MailSession.
 */
package org.openzal.zal;

public class MailSession {
}
