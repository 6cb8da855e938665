package com.jalretia.modules.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A parsed ActiveSync request. The command picks the interpreter method of its own type, so each
 * interpreter handles every command kind. Commands kept in the command cache are written as JSON, with
 * their class name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.WRAPPER_ARRAY)
public interface Command
{
  <T> T create(CommandInterpreter<T> interpreter);

  /**
   * True when part of the request could not be parsed.
   */
  default boolean hasParsingError()
  {
    return false;
  }
}
