/*
 * Stand-in for the host mail server's ZAL layer: the host's MailSession, the one JavaMail session
 * the server builds its messages in (with the JVM's system properties).
 */
package org.openzal.zal;

import javax.mail.Session;

public class MailSession
{
  private static final Session sSession = Session.getInstance(System.getProperties());

  public static Session getSession()
  {
    return sSession;
  }
}
