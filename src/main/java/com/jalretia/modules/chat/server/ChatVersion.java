package com.jalretia.modules.chat.server;

import com.google.inject.Singleton;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.Version;

/**
 * The chat server ships with the suite, and so does the chat zimlet it works with: both have the
 * suite's version.
 */
@Singleton
public class ChatVersion
{
  public Version getServerChatVersion()
  {
    return JalretiaVersion.current;
  }

  public Version getRequiredZimletVersion()
  {
    return JalretiaVersion.current;
  }
}
