package com.jalretia.modules.chat.properties;

import com.google.inject.Singleton;

/**
 * The settings of the chat module handed to the legacy SOAP commands.
 */
@Singleton
public class ZxChatProperties
{
}
