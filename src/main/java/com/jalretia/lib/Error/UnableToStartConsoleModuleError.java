/*
 * Module error for a console that failed to start on a module. The parent receives the code and
 * the module, the severity is set to ERROR, and the underlying ZxError is attached as the cause.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Module;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToStartConsoleModuleError extends ModuleError {

   public UnableToStartConsoleModuleError(Module module, ZxError err){
      super(ErrorCodes.UNABLE_TO_START_CONSOLE_ON_MODULE, module);
      setSeverity(SeverityLevel.ERROR);
      initCause(err);
   }
}
