/*
 * Contract for turning a stored string back into a command of type T.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.jalretia.modules.mobile.v2.as.commands.Command;

public interface CommandCacheParser<T extends Command>
{
  public T parse(String value);
}
