/*
 * Both default methods delegate to _handleException and only choose where accepted errors go: a
 * Set of throwables, or a Set of their messages.
 */
package com.jalretia.modules.backup.v2;

import java.util.Set;
import java.util.function.Function;

public interface BackupStoreExceptionHandler {
  default boolean handleException(Throwable e, Set<Throwable> out) throws Throwable {
    return _handleException(e, out::add);
  }

  boolean _handleException(Throwable e, Function<Throwable, Boolean> writeOperation) throws Throwable;

  default boolean handleExceptionAndKeepMessageOnly(Throwable throwable, Set<String> encodedErrors) throws Throwable {
    return _handleException(throwable, error -> {
      return encodedErrors.add(error.getMessage());
    });
  }
}
