/*
 * Module error for a module that failed to stop. It sets the severity to CRITICAL, higher than the
 * start errors, and chains the triggering ZxError as its cause.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Module;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToStopModuleError extends ModuleError {

   public UnableToStopModuleError(Module module, ZxError err){
      super(ErrorCodes.UNABLE_TO_STOP_MODULE, module);
      setSeverity(SeverityLevel.CRITICAL);
      initCause(err);
   }
}
