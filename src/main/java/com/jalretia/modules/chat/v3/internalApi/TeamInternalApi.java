package com.jalretia.modules.chat.v3.internalApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an InternalApi and the first request version it serves. Several implementations may share
 * a name: a request is served by the one with the highest since not above the request's version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TeamInternalApi
{
  String name();

  int since() default 1;
}
