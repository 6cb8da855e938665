/*
 * Fans each authentication and authorization event out to a list of listeners, calling them in
 * list order with the same arguments. Each delegate call goes through run, so an exception thrown
 * by one listener is logged as a warning and the remaining listeners still receive the event.
 */
package com.jalretia.modules.auth;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class LogAttemptListeners implements LogAttemptListener {

  /**
   * Held as given, not copied; with the varargs constructor it is a fixed-size view over the
   * passed array, so later writes to that array show through here.
   */
  private final List<LogAttemptListener> listeners;

  public LogAttemptListeners(LogAttemptListener... listeners) {
    this(Arrays.asList(listeners));
  }

  public LogAttemptListeners(List<LogAttemptListener> listeners) {
    this.listeners = listeners;
  }

  /**
   * Catches Exception only, so an Error thrown by a listener still propagates and ends the forEach
   * before the remaining listeners run.
   */
  private void run(Runnable runner) {
    try {
      runner.run();
    } catch (Exception e) {
      ZELog.auth.warn("Error listening log attempt\n" + ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public void logSuccessfulAuthentication(
    @Nonnull TokenInformation token,
    Context context,
    long timestamp,
    AuthMethods method
  ) {
    // An empty list makes this a no-op, and the same token, context, timestamp and method reach
    // every listener.
    listeners.forEach(listener -> run(
      () -> listener.logSuccessfulAuthentication(
        token,
        context,
        timestamp,
        method
      )
    ));
  }

  @Override
  public void logUnsuccessfulAuthentication(Context context, long timestamp, AuthMethods method) {
    listeners.forEach(listener -> run(
      () -> listener.logUnsuccessfulAuthentication(
        context,
        timestamp,
        method
      )
    ));
  }

  @Override
  public void logSuccessfulAuthorization(@Nonnull TokenInformation token, Context context, long timestamp) {
    listeners.forEach(listener -> run(
      () -> listener.logSuccessfulAuthorization(
        token,
        context,
        timestamp
      )
    ));
  }

  @Override
  public void logUnsuccessfulAuthorization(@Nonnull TokenInformation token, Context context, long timestamp) {
    listeners.forEach(listener -> run(
      () -> listener.logUnsuccessfulAuthorization(
        token,
        context,
        timestamp
      )
    ));
  }

}
