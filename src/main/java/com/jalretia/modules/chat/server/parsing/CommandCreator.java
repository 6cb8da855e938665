package com.jalretia.modules.chat.server.parsing;

import com.jalretia.modules.chat.server.soap.command.SoapCommand;

import java.util.Map;

/**
 * Builds the command of one action from the request's parameters.
 */
public interface CommandCreator
{
  SoapCommand create(Map<String, String> commandParameters);
}
