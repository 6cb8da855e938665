package com.jalretia.modules.chat.properties;

import com.google.inject.Singleton;

/**
 * The chat settings kept in the directory, handed to the legacy SOAP parser.
 */
@Singleton
public class LdapChatProperties
{
}
