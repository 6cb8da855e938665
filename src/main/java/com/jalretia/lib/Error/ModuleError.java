/*
 * Carries a module's name as a detail and keeps the module itself, so that notificationText can
 * name it.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Module;

/**
 * Module specific exception
 */
public class ModuleError extends ZxError {
  public ModuleError(ErrorCode code, Module module) {
    super(code);
    setDetail("module", module.getModuleName());
    mModule = module;
  }

  public String notificationText()
  {
    // The report names the module and then appends this exception's toString output.
    String msg = "";
    msg += "Exception occured on module: " + mModule.getModuleName() + "\n";
    msg += "stack trace:\n" + toString() + "\n\n";
    return msg;
  }

  private final Module mModule;

}
