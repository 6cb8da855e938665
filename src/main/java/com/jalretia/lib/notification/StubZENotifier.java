/*
 * A do-nothing ZENotifier: it passes null for every dependency, drops all notifications, has an
 * empty logger name, and always reports that no mail failure was notified.
 */
package com.jalretia.lib.notification;

import com.jalretia.lib.Notification;

public class StubZENotifier extends ZENotifier
{

  public StubZENotifier()
  {
    super( null,
           null,
           null,
           null,
           null,
           null,
           null );
  }

  @Override
  public String getLoggerName()
  {
    return "";
  }

  @Override
  public void notify(Notification nt, boolean dontMail)
  {

  }

  @Override
  public void notify(Notification nt)
  {

  }

  @Override
  public void setMailFailureNotified(boolean mailFailureNotified)
  {

  }

  @Override
  public boolean isMailFailureNotified()
  {
    return false;
  }
}
