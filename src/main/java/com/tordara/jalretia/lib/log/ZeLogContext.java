/*
 * Extends LogContext with loading many entries from a container.
 */
package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.lib.container.contracts.IContainer;

public interface ZeLogContext extends LogContext {
  ZeLogContext setInfo(IContainer info);
}
