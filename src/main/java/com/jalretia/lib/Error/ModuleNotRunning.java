package com.jalretia.lib.Error;

/**
 * The Class ModuleNotRunning.
 */
public class ModuleNotRunning extends ZxError {

  /**
   * Instantiates a new module not running.
   *
   * @param module module name
   */
  public ModuleNotRunning(String module) {
    super(ErrorCodes.MODULE_NOT_RUNNING);
    // Stores the module name, while ModuleDisabledError stores an id.
    setDetail("module", module);
  }

}
