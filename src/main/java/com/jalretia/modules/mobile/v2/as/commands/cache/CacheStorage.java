/*
 * Key-based store for commands: check, load and save one command per string key.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.jalretia.modules.mobile.v2.as.commands.Command;

public interface CacheStorage
{
  public <T extends Command> T loadCommand(String commandKey);

  public boolean hasCommand(String commandKey);

  public void storeCommand(Command command, String commandKey);
}
