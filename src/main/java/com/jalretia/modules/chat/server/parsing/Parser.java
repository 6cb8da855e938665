package com.jalretia.modules.chat.server.parsing;

import com.jalretia.modules.chat.server.exceptions.ParserException;
import com.jalretia.modules.chat.server.soap.command.SoapCommand;

/**
 * Turns a client request into its command.
 */
public interface Parser
{
  SoapCommand parse() throws ParserException, ShutdownChat;
}
