/*
 * Guice-injected ModuleStarter for the chat module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.chat.services.ChatModuleSwitches;

public class ChatStarter extends ModuleStarter{

  @Inject
  public ChatStarter(ZENotifier notifier, ChatModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
