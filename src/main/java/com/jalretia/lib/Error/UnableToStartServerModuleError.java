/*
 * Module error for a server module that failed to start. It sets the severity to ERROR and chains
 * the triggering ZxError as its cause.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Module;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToStartServerModuleError extends ModuleError {

   public UnableToStartServerModuleError(Module module, ZxError err){
      super(ErrorCodes.UNABLE_TO_START_SERVER_MODULE, module);
      setSeverity(SeverityLevel.ERROR);
      initCause(err);
   }
}
